/*
 * Opens one SQLite database for the SDK whose schema is built and upgraded by calling
 * CampaignTable, then FormTable. One helper per process is kept. It is made from the application
 * context on the first getInstance(context) call, and getInstance() only reads it.
 */
package com.lorrovia.sdk.ubform.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.lorrovia.sdk.ubform.utils.ext.inTransaction

/**
 * The SDK's database, holding the campaign and form tables.
 */
class DatabaseHelper private constructor(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        CampaignTable.onCreate(db)
        FormTable.onCreate(db)
    }

    /**
     * Both tables get onUpgrade whatever the old and new versions are; what that does to stored
     * rows is decided by each table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        CampaignTable.onUpgrade(db)
        FormTable.onUpgrade(db)
    }

    /**
     * Empties the campaign store; stored forms stay.
     */
    fun clearDb() {
        // The delete runs inside inTransaction, so it commits as one step or rolls back if it
        // throws; the form table is not touched.
        writableDatabase.inTransaction { it.delete(CampaignTable.TABLE_NAME, null, null) }
    }

    companion object {
        private const val DATABASE_NAME = "lorrovia.db"
        private const val DATABASE_VERSION = 1

        private var instance: DatabaseHelper? = null

        /**
         * The helper, or null while nothing has created it.
         */
        fun getInstance(): DatabaseHelper? = instance

        /**
         * Synchronized so that two threads arriving together create only one helper; keeping the
         * application context means the singleton holds no caller's activity.
         */
        @Synchronized
        fun getInstance(context: Context): DatabaseHelper =
                instance ?: DatabaseHelper(context.applicationContext).also { instance = it }
    }
}
