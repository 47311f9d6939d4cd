/*
 * Describes the campaigns table: column names held as constants, the CREATE statement built from
 * them, and create and upgrade steps that run that statement inside a transaction. Because the
 * statement concatenates those same constants, renaming one also changes the stored schema.
 */
package com.lorrovia.sdk.ubform.db;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

/**
 * Database table that handles all the data of a Campaign.
 */
class CampaignTable {

    static final String COLUMN_CAMPAIGN_ID = "_id";
    static final String COLUMN_CAMPAIGN_STATUS = "status";
    static final String COLUMN_CAMPAIGN_TIMES_SHOWN = "timesShown";
    static final String COLUMN_FORM = "formJson";
    static final String COLUMN_APP_ID = "appId";
    static final String COLUMN_FORM_ID = "formId";
    static final String COLUMN_TARGETING_ID = "targetingId";
    static final String COLUMN_CREATED_AT = "createdAt";
    static final String COLUMN_BANNER_POSITION = "bannerPosition";
    static final String COLUMN_RULE = "targetingRuleByteArray";
    static final String TABLE_NAME = "campaigns";
    /**
     * Each row is keyed by the VARCHAR _id. timesShown is the only column with a default, 0. Every
     * other column, the rule column included, is VARCHAR.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " +
            TABLE_NAME +
            "(" +
            COLUMN_CAMPAIGN_ID + " VARCHAR PRIMARY KEY, " +
            COLUMN_CAMPAIGN_STATUS + " VARCHAR, " +
            COLUMN_CAMPAIGN_TIMES_SHOWN + " INTEGER DEFAULT 0" + ", " +
            COLUMN_APP_ID + " VARCHAR" + ", " +
            COLUMN_FORM_ID + " VARCHAR" + ", " +
            COLUMN_FORM + " VARCHAR" + ", " +
            COLUMN_TARGETING_ID + " VARCHAR" + ", " +
            COLUMN_CREATED_AT + " VARCHAR" + ", " +
            COLUMN_BANNER_POSITION + " VARCHAR" + ", " +
            COLUMN_RULE + " VARCHAR" + ");";

    static void onCreate(@NonNull SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL(TABLE_CREATE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    static void onUpgrade(@NonNull SQLiteDatabase db) {
        db.beginTransaction();
        // Upgrading keeps no data. The table is dropped, with IF EXISTS letting this succeed when
        // it is absent, and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(TABLE_CREATE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
