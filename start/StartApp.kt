/*
 * Starts the app on this machine: `mvn -Pstart test` (needs an X display, e.g. under `xvfb-run -a`).
 * Robolectric stands for Android here, and this launcher does only the host's part: it creates the
 * manifest's startup provider as Android does at process start, launches MainActivity (with the
 * files of -Dstart.share shared into it, as the share sheet would), shows its windows (the activity
 * and any dialog above it) in a desktop window repainted every frame, with each Toast's text on a
 * dark strip while it lasts, and forwards mouse presses and drags as touches and typed keys as key
 * events. It answers the document picker with a desktop file chooser, serves the chosen files and
 * folders and keeps the downloads through the stand-ins in HostStandIns.kt, and reports the host's
 * network as connected. It ends when the window is closed, or after -Dstart.seconds when that is
 * above 0.
 */
package com.drataza.drive

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.startup.InitializationProvider
import java.awt.Color
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** Robolectric's runner turns java.awt.headless on as it loads; the launcher fixes it off first. */
class StartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            System.setProperty("java.awt.headless", "false")
            java.awt.GraphicsEnvironment.isHeadless()
        }
    }
}

@RunWith(StartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    private val input = ConcurrentLinkedQueue<(View) -> Unit>()
    @Volatile private var image = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
    @Volatile private var open = true
    /** The latest Toast's text and the time its display ends. */
    @Volatile private var notice: Pair<String, Long>? = null

    /** The activity's window, or the dialog shown above it, with its offset in the desktop window. */
    private fun windows(root: View): List<Pair<View, IntArray>> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        return listOfNotNull(root to intArrayOf(0, 0), dialog?.let { it to intArrayOf((root.width - it.width) / 2, (root.height - it.height) / 2) })
    }

    private fun touch(action: Int, x: Int, y: Int, down: Long) = input.add { root ->
        val (view, at) = windows(root).last()
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, (x - at[0]).toFloat(), (y - at[1]).toFloat(), 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        view.dispatchTouchEvent(event)
    }

    private fun key(events: List<KeyEvent>) = input.add { root -> events.forEach { windows(root).last().first.dispatchKeyEvent(it) } }

    /** Draws the notice's text, wrapped, on a dark strip near the bottom while it lasts. */
    private fun paintNotice(g: Graphics, width: Int, height: Int) {
        val text = notice?.takeIf { System.currentTimeMillis() < it.second }?.first ?: return
        val fm = g.fontMetrics
        val lines = text.split(' ').fold(listOf("")) { acc, word ->
            if (acc.last().isNotEmpty() && fm.stringWidth(acc.last() + " " + word) > width - 64) acc + word else acc.dropLast(1) + "${acc.last()} $word".trim()
        }
        val top = height - 120 - lines.size * fm.height
        g.color = Color(50, 50, 50)
        g.fillRoundRect(24, top - 10, width - 48, lines.size * fm.height + 20, 20, 20)
        g.color = Color.WHITE
        lines.forEachIndexed { i, line -> g.drawString(line, (width - fm.stringWidth(line)) / 2, top + fm.ascent + i * fm.height) }
    }

    /** Answers the document picker's [request] with a desktop file chooser: files, or one folder for a tree. */
    private fun answer(activity: Activity, window: JFrame?, request: Intent) {
        val tree = request.action == Intent.ACTION_OPEN_DOCUMENT_TREE
        val chooser = JFileChooser().apply {
            isMultiSelectionEnabled = request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            fileSelectionMode = if (tree) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
        }
        var chosen = JFileChooser.CANCEL_OPTION
        SwingUtilities.invokeAndWait { chosen = chooser.showOpenDialog(window) }
        val result = when {
            chosen != JFileChooser.APPROVE_OPTION -> null
            tree -> HostDocuments.pickedTree(chooser.selectedFile)
            else -> HostDocuments.picked(chooser.selectedFiles.toList().ifEmpty { listOf(chooser.selectedFile) })
        }
        shadowOf(activity).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    @Test
    fun start() {
        DownloadsProvider.root = File("target/device").absoluteFile
        println("Downloads land in ${DownloadsProvider.root}")
        DownloadsProvider.install()
        HostDocuments.install()
        val app = RuntimeEnvironment.getApplication()
        // The host's network is a device's connected, validated Wi-Fi, for WorkManager's network constraints.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.drataza.drive.androidx-startup")
        val share = System.getProperty("start.share", "").split(',').filter { it.isNotBlank() }.map { File(it).absoluteFile }
        val intent = if (share.isEmpty()) Intent(app, MainActivity::class.java) else HostDocuments.share(app, share)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) { g.drawImage(image, 0, 0, null); paintNotice(g, width, height) }
        }
        var down = 0L
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) { down = SystemClock.uptimeMillis(); touch(MotionEvent.ACTION_DOWN, e.x, e.y, down) }
            override fun mouseDragged(e: java.awt.event.MouseEvent) { touch(MotionEvent.ACTION_MOVE, e.x, e.y, down) }
            override fun mouseReleased(e: java.awt.event.MouseEvent) { touch(MotionEvent.ACTION_UP, e.x, e.y, down) }
        }
        val keys = object : KeyAdapter() {
            override fun keyTyped(e: java.awt.event.KeyEvent) {
                val c = e.keyChar
                val code = when (c) { '\b' -> KeyEvent.KEYCODE_DEL; '\n' -> KeyEvent.KEYCODE_ENTER; else -> 0 }
                if (code != 0) key(listOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code)))
                else KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(c))?.let { key(it.toList()) }
            }
        }
        var window: JFrame? = null
        SwingUtilities.invokeAndWait {
            window = JFrame("DrataZa Drive").apply {
                panel.preferredSize = java.awt.Dimension(root.width, root.height)
                panel.addMouseListener(mouse)
                panel.addMouseMotionListener(mouse)
                addKeyListener(keys)
                add(panel)
                addWindowListener(object : WindowAdapter() { override fun windowClosing(e: WindowEvent) { open = false } })
                defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
                pack()
                isVisible = true
            }
        }
        val seconds = System.getProperty("start.seconds", "0").toLong()
        var lastToast: Toast? = null
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (open && System.currentTimeMillis() < end) {
            while (true) (input.poll() ?: break)(root)
            shadowOf(activity).nextStartedActivityForResult?.let { answer(activity, window, it.intent) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
                lastToast = it
                notice = ShadowToast.getTextOfLatestToast() to System.currentTimeMillis() + if (it.duration == Toast.LENGTH_LONG) 3500 else 2000
            }
            val frame = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frame)
            for ((view, at) in windows(root)) {
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            val pixels = IntArray(root.width * root.height).also { frame.getPixels(it, 0, root.width, 0, 0, root.width, root.height) }
            image = BufferedImage(root.width, root.height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, root.width, root.height, pixels, 0, root.width) }
            panel.repaint()
            Thread.sleep(16)
        }
    }
}
