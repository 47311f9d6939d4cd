/*
 * Persists feedback awaiting resend in a separate SQLite database with one table keyed by feedback
 * id. add inserts or replaces a row, getRetryable reads every row in rowid order, and remove
 * deletes one row by id. One helper per process is made on the first getInstance call, and each
 * write goes through inTransaction.
 */
package com.lorrovia.sdk.ubform.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.lorrovia.sdk.ubform.utils.ext.inTransaction

/**
 * The feedback waiting to be sent again, kept in its own database so that it survives a restart.
 */
class RetryQueueDB private constructor(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(TABLE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops the table, so everything queued is lost, and then creates it empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        db.execSQL(TABLE_CREATE)
    }

    /**
     * Queues the feedback; a queued item with the same id is replaced.
     */
    fun add(feedback: UnsentFeedback) {
        val values = ContentValues()
        values.put(COLUMN_ID, feedback.id)
        values.put(COLUMN_PAYLOAD, feedback.payload)
        writableDatabase.inTransaction {
            // REPLACE deletes the conflicting row and inserts a new one, so a re-added id gets a
            // new rowid and moves to the end: queue f1 and f2, add f1 again, and getRetryable
            // answers f2, f1.
            it.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * The queued feedback, oldest first.
     */
    fun getRetryable(): List<UnsentFeedback> =
            readableDatabase.query(TABLE_NAME, arrayOf(COLUMN_ID, COLUMN_PAYLOAD), null, null, null, null, "rowid")
                    .use { cursor ->
                        val queued = arrayListOf<UnsentFeedback>()
                        // The use block closes the cursor even if reading throws; index 0 is the
                        // id and index 1 the payload, in the order of the projection array.
                        while (cursor.moveToNext()) {
                            queued.add(UnsentFeedback(cursor.getString(0), cursor.getString(1)))
                        }
                        queued
                    }

    fun remove(id: String) {
        // An unknown id deletes nothing and does not throw.
        writableDatabase.inTransaction { it.delete(TABLE_NAME, "$COLUMN_ID = ?", arrayOf(id)) }
    }

    companion object {
        private const val DATABASE_NAME = "lorrovia_retry_queue.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "retry_queue"
        private const val COLUMN_ID = "_id"
        private const val COLUMN_PAYLOAD = "payload"
        /**
         * The id is the primary key, which is the conflict that lets add replace a row instead of
         * duplicating it.
         */
        private const val TABLE_CREATE = "CREATE TABLE $TABLE_NAME($COLUMN_ID VARCHAR PRIMARY KEY, $COLUMN_PAYLOAD VARCHAR);"

        private var instance: RetryQueueDB? = null

        @Synchronized
        fun getInstance(context: Context): RetryQueueDB =
                instance ?: RetryQueueDB(context.applicationContext).also { instance = it }
    }
}
