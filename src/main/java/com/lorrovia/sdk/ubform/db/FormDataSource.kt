/*
 * Keeps form JSON in the "forms" table, keyed by form id, with insert, delete-all and lookup, each
 * run inside inTransaction on the caller's database.
 */
package com.lorrovia.sdk.ubform.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.lorrovia.sdk.ubform.utils.ext.inTransaction

object FormDataSource {

    fun insert(db: SQLiteDatabase, formId: String, formStr: String): Long {
        val values = ContentValues()
        values.put("_id", formId)
        values.put("json", formStr)
        return db.inTransaction {
            // CONFLICT_REPLACE overwrites a stored form with the same id, unlike campaign inserts,
            // which keep the old row.
            it.insertWithOnConflict("forms", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * A null where clause removes every row, and the number of deleted rows is returned.
     */
    fun deleteAll(db: SQLiteDatabase): Int = db.inTransaction { it.delete("forms", null, null) }

    fun getFormById(db: SQLiteDatabase, formId: String): String {
        val columns = arrayOf("json")
        val selectionArgs = arrayOf(formId)
        var formStr = ""
        return db.inTransaction {
            val cursor = db.query("forms", columns, "_id = ?", selectionArgs, null, null, null)
            cursor?.apply {
                if (moveToFirst()) {
                    val idxFormStr = getColumnIndex("json")
                    formStr = getString(idxFormStr)
                }
                close()
            }
            formStr
        }
    }
}
