package com.lorrovia.sdk.ubform.utils.ext

import android.database.sqlite.SQLiteDatabase

/**
 * Runs the block with this database inside a transaction that commits when the block returns
 * normally and rolls back when it throws; answers the block's result.
 */
inline fun <T> SQLiteDatabase.inTransaction(block: (SQLiteDatabase) -> T): T {
    beginTransaction()
    try {
        val result = block(this)
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
