/*
 * Queues FolderSyncWorker with WorkManager under two separate unique names: a repeating job driven
 * by the enabled rules and the preference settings, and a one-off run started on demand. Call
 * schedulePeriodic again after any change to the rules or preferences so the repeating job picks
 * up the new interval and constraints.
 */
package com.drataza.drive

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val UNIQUE_NOW = "drataza_folder_sync_now"
    private const val UNIQUE_PERIODIC = "drataza_folder_sync"

    fun schedulePeriodic(context: Context) {
        val prefs = AppPrefs(context)
        val rules = prefs.syncRules.filter { it.enabled }
        val wm = WorkManager.getInstance(context)
        // With no enabled rules, the repeating job is cancelled instead of being scheduled.
        if (rules.isEmpty()) {
            wm.cancelUniqueWork(UNIQUE_PERIODIC)
            return
        }
        // WorkManager does not allow periodic intervals below 15 minutes
        val interval = prefs.syncIntervalMinutes.coerceAtLeast(15)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (prefs.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(prefs.chargingOnly)
            .build()
        val req = PeriodicWorkRequest.Builder(FolderSyncWorker::class.java, interval.toLong(), TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        // UPDATE keeps the existing repeating job and applies the new interval and constraints to
        // it, rather than queuing a second copy.
        wm.enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    fun runNow(context: Context) {
        // A manual run only needs some network connection and ignores the wifiOnly and
        // chargingOnly settings.
        val req = OneTimeWorkRequest.Builder(FolderSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE cancels any pending or running manual run and starts this one in its place.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NOW, ExistingWorkPolicy.REPLACE, req)
    }
}
