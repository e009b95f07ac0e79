/*
 * Starts the app on this machine: `mvn -Pstart test` (needs an X display, e.g. under `xvfb-run -a`).
 * Robolectric stands for Android here, and this launcher does only the host's part: it creates the
 * manifest's startup provider as Android does at process start, launches MainActivity, shows its
 * windows (the activity and any dialog above it) in a desktop window repainted every frame, and
 * forwards mouse presses and drags as touches and typed keys as key events. It ends when the
 * window is closed, or after -Dstart.seconds when that is above 0.
 */
package com.drataza.drive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.startup.InitializationProvider
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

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

    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.drataza.drive.androidx-startup")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) { g.drawImage(image, 0, 0, null) }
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
        SwingUtilities.invokeAndWait {
            JFrame("DrataZa Drive").apply {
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
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (open && System.currentTimeMillis() < end) {
            while (true) (input.poll() ?: break)(root)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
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
