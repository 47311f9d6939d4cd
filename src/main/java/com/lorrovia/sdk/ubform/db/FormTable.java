/*
 * Describes the forms table, which has a VARCHAR _id key and one VARCHAR json column, and creates
 * or rebuilds it inside a transaction.
 */
package com.lorrovia.sdk.ubform.db;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

/**
 * Table that handles all the data of a Form
 */
class FormTable {

    static final String COLUMN_ID = "_id";
    static final String COLUMN_FORM = "json";
    static final String TABLE_NAME = "forms";
    private static final String TABLE_CREATE = "CREATE TABLE " +
            TABLE_NAME +
            "(" +
            COLUMN_ID + " VARCHAR PRIMARY KEY, " +
            COLUMN_FORM + " VARCHAR" + ");";

    static void onCreate(@NonNull SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL(TABLE_CREATE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    static void onUpgrade(@NonNull SQLiteDatabase db) {
        db.beginTransaction();
        // Rebuilding drops every stored form, and the recreated table starts empty, so no forms
        // remain after an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(TABLE_CREATE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
