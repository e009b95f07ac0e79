/*
 * Records which files each sync rule has already uploaded so later passes can skip them. Callers
 * check isSynced before an upload and call markSynced after it succeeds. countForRule reports how
 * many files a rule has recorded, and clearRule resets a rule so all of its files upload again.
 */
package com.drataza.drive

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local dedup ledger for automatic folder sync: one row per file that has
 *  already been uploaded, keyed by (rule id, path relative to the rule's root).
 *  A file counts as synced only while its size and last-modified time still
 *  match the stored row. Clearing a rule wipes its rows. */
class SyncLedgerDb(context: Context) :
    SQLiteOpenHelper(context, "drataza_sync.db", null, 1) {

    /**
     * The composite primary key lets markSynced's replace overwrite a file's earlier row instead
     * of adding a duplicate.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE synced_files (
                rule_id TEXT NOT NULL,
                rel_path TEXT NOT NULL,
                size INTEGER NOT NULL,
                last_modified INTEGER NOT NULL,
                uploaded_at INTEGER NOT NULL,
                PRIMARY KEY (rule_id, rel_path)
            )""".trimIndent(),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migrations yet—only one schema revision exists.
    }

    fun isSynced(ruleId: String, relPath: String, size: Long, lastModified: Long): Boolean {
        readableDatabase.rawQuery(
            "SELECT size, last_modified FROM synced_files WHERE rule_id=? AND rel_path=?",
            arrayOf(ruleId, relPath),
        ).use { cur ->
            if (!cur.moveToFirst()) return false
            // A file changed since its upload counts as unsynced and is uploaded again, e.g. one
            // grown from 100 to 120 bytes fails the size match.
            return cur.getLong(0) == size && cur.getLong(1) == lastModified
        }
    }

    fun markSynced(ruleId: String, relPath: String, size: Long, lastModified: Long) {
        // CONFLICT_REPLACE turns a repeat call for the same rule and path into an update of size,
        // time and uploaded_at.
        writableDatabase.insertWithOnConflict(
            "synced_files",
            null,
            ContentValues().apply {
                put("rule_id", ruleId)
                put("rel_path", relPath)
                put("size", size)
                put("last_modified", lastModified)
                put("uploaded_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * COUNT(*) always yields one row, so the 0 fallback only covers an empty cursor.
     */
    fun countForRule(ruleId: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM synced_files WHERE rule_id=?", arrayOf(ruleId),
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun clearRule(ruleId: String) {
        writableDatabase.delete("synced_files", "rule_id=?", arrayOf(ruleId))
    }
}
