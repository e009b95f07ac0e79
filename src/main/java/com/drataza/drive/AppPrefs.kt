/*
 * Keeps the session (server URL, user name, token) and the auto-sync settings in the app's shared
 * preferences. Every instance reads the same file, so the worker sees what the screens wrote.
 */
package com.drataza.drive

import android.content.Context

class AppPrefs(context: Context) {
    /**
     * Context.MODE_PRIVATE keeps the file to this app, and Android gives out one SharedPreferences
     * object per file name in a process, so separate AppPrefs instances share its cached values.
     */
    private val sp = context.getSharedPreferences("drataza_prefs", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string; apply() updates memory at once and writes to disk in
     * the background.
     */
    var serverUrl: String
        get() = sp.getString("server_url", "") ?: ""
        set(v) = sp.edit().putString("server_url", v).apply()

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) = sp.edit().putString("username", v).apply()

    var authToken: String
        get() = sp.getString("auth_token", "") ?: ""
        set(v) = sp.edit().putString("auth_token", v).apply()

    /**
     * A token that is empty or only whitespace, including one removed by clearSession, comes back
     * as null.
     */
    fun getToken(): String? = authToken.ifBlank { null }

    /**
     * Only the token is removed; server URL and user name stay stored.
     */
    fun clearSession() = sp.edit().remove("auth_token").apply()

    var syncRules: List<SyncRule>
        get() = SyncRule.listFromJson(sp.getString("sync_rules", "") ?: "")
        set(v) = sp.edit().putString("sync_rules", SyncRule.listToJson(v)).apply()

    var syncIntervalMinutes: Int
        get() = sp.getInt("sync_interval_minutes", 60)
        set(v) = sp.edit().putInt("sync_interval_minutes", v).apply()

    var wifiOnly: Boolean
        get() = sp.getBoolean("wifi_only", true)
        set(v) = sp.edit().putBoolean("wifi_only", v).apply()

    var chargingOnly: Boolean
        get() = sp.getBoolean("charging_only", false)
        set(v) = sp.edit().putBoolean("charging_only", v).apply()

    fun setLastSyncSummary(summary: String) = sp.edit().putString("last_sync_summary", summary).apply()

    fun getLastSyncSummary(): String = sp.getString("last_sync_summary", "") ?: ""
}
