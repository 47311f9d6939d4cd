/*
 * Stores and reads campaign rows in the "campaigns" table, keyed by campaign id in "_id" and
 * grouped by appId. Each method works on the caller's open database inside inTransaction and
 * returns that block's result. The four single-column updates all go through the private update
 * helper. Inserts skip a campaign id that already exists, so changes to an existing campaign must
 * go through the update methods. Reads of the form JSON and the rule give an empty string when no
 * row has the id, while the per-app query hands its cursor to the caller.
 */
package com.lorrovia.sdk.ubform.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.lorrovia.sdk.ubform.utils.ext.inTransaction

object CampaignDataSource {

    // An existing campaign with the same id is kept as it is
    fun insertCampaign(db: SQLiteDatabase, appId: String, campaignId: String, campaignStatus: String,
                       formId: String, formString: String, targetingId: String,
                       createdAt: String, bannerPosition: String, targetingOptions: String): Long =
            db.inTransaction {
                val values = ContentValues()
                values.put("appId", appId)
                values.put("_id", campaignId)
                values.put("status", campaignStatus)
                values.put("formId", formId)
                values.put("formJson", formString)
                values.put("targetingRuleByteArray", targetingOptions)
                values.put("targetingId", targetingId)
                values.put("createdAt", createdAt)
                values.put("bannerPosition", bannerPosition)
                // With CONFLICT_IGNORE the call returns -1 instead of a row id when the id already
                // exists, so a caller can tell a skipped insert from a new row.
                it.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            }

    fun updateCampaignTimesShown(db: SQLiteDatabase, campaignId: String, campaignTimesShown: Int): Int {
        val values = ContentValues()
        values.put("timesShown", campaignTimesShown)
        return update(db, campaignId, values)
    }

    fun updateCampaignStatus(db: SQLiteDatabase, campaignId: String, campaignStatus: String): Int {
        val values = ContentValues()
        values.put("status", campaignStatus)
        return update(db, campaignId, values)
    }

    fun updateCampaignForm(db: SQLiteDatabase, campaignId: String, campaignFormStr: String): Int {
        val values = ContentValues()
        values.put("formJson", campaignFormStr)
        return update(db, campaignId, values)
    }

    fun updateCampaignRule(db: SQLiteDatabase, campaignId: String, rule: String): Int {
        val values = ContentValues()
        values.put("targetingRuleByteArray", rule)
        return update(db, campaignId, values)
    }

    fun getCampaignDataWithAppId(db: SQLiteDatabase, appId: String): Cursor {
        val args = arrayOf(appId)
        val columns = arrayOf("_id", "status", "timesShown", "formId",
                "targetingId", "createdAt", "bannerPosition", "targetingRuleByteArray")
        return db.inTransaction {
            // The caller owns the returned cursor and must close it; formJson and appId are not
            // among its columns.
            db.query("campaigns", columns, "appId = ? ", args, null, null, null)
        }
    }

    fun getForm(db: SQLiteDatabase, campaignId: String): String {
        val selectionArgs = arrayOf(campaignId)
        val columns = arrayOf("formJson")
        return db.inTransaction {
            val cursor = db.query("campaigns", columns, "_id = ?", selectionArgs, null, null, null)
            // When no row has this id, an empty string is returned instead of null.
            val campaignFormStr: String = if (cursor.moveToFirst()) {
                val idxCampaignFormStr = cursor.getColumnIndex("formJson")
                cursor.getString(idxCampaignFormStr)
            } else {
                ""
            }
            cursor.close()
            campaignFormStr
        }
    }

    fun getRule(db: SQLiteDatabase, campaignId: String): String {
        val columns = arrayOf("targetingRuleByteArray")
        val selectionArgs = arrayOf(campaignId)
        return db.inTransaction {
            val cursor = db.query("campaigns", columns, "_id = ?", selectionArgs, null, null, null)
            val ruleFormStr: String = if (cursor.moveToFirst()) {
                val idxRuleFormStr = cursor.getColumnIndex("targetingRuleByteArray")
                cursor.getString(idxRuleFormStr)
            } else {
                ""
            }
            cursor.close()
            ruleFormStr
        }
    }

    fun deleteCampaigns(db: SQLiteDatabase, campaignIds: List<String>): Int {
        var counter = 0
        db.inTransaction {
            // Each id is deleted on its own and the counts are summed, so a repeated or missing id
            // adds 0: ids a, b, a with both rows present give 1 + 1 + 0 = 2, and an empty list
            // gives 0.
            campaignIds.forEach { id ->
                counter += db.delete("campaigns",
                        "_id = ?", arrayOf(id))
            }
        }
        return counter
    }

    fun clear() {
        // If getInstance returns null, nothing is cleared.
        DatabaseHelper.getInstance()?.clearDb()
    }

    /**
     * All four update methods use this helper; only the columns put into values change, and the
     * result is the number of rows matched, 0 for an unknown id.
     */
    private fun update(db: SQLiteDatabase, campaignId: String, values: ContentValues): Int {
        val args = arrayOf(campaignId)
        return db.inTransaction {
            db.update("campaigns", values, "_id = ? ", args)
        }
    }
}
