/*
 * Persists forms and campaigns through FormDataSource and CampaignDataSource, all against the one
 * SQLiteDatabase that LorroviaDAO holds. TargetingOptionsParser turns targeting options into JSON
 * text before they are stored and parses that text back when campaigns are read. Campaign writes
 * report how many rows they affected, and reads rebuild CampaignModel objects from cursor columns
 * looked up by name. updateCampaigns reads the stored campaigns first, so it changes only
 * campaigns already saved for the app, while new ones must go through insertCampaigns.
 */
package com.lorrovia.sdk.ubform.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.lorrovia.sdk.ubform.eventengine.CampaignModel
import com.lorrovia.sdk.ubform.eventengine.TargetingOptionsModel
import com.lorrovia.sdk.ubform.net.parser.TargetingOptionsParser
import com.lorrovia.sdk.ubform.sdk.banner.BannerPosition

import org.json.JSONException
import org.json.JSONObject

class LorroviaDAO(
    val db: SQLiteDatabase,
    private val campaignDataSource: CampaignDataSource,
    private val formDataSource: FormDataSource,
    private val targetingOptionsParser: TargetingOptionsParser
) {
    fun saveForm(formId: String, formStr: String) {
        this.formDataSource.insert(this.db, formId, formStr)
    }

    fun getForm(formId: String): String = formDataSource.getFormById(db, formId)

    fun deleteAllForms(): Int = formDataSource.deleteAll(db)

    fun updateCampaignForm(campaignId: String, campaignFormStr: String): Int {
        return this.campaignDataSource.updateCampaignForm(this.db, campaignId, campaignFormStr)
    }

    fun updateTargetingOptionsModel(
        campaignId: String,
        targetingOption: TargetingOptionsModel
    ): Int {
        // The rule is stored as the JSON string form of the parsed object, the same text
        // getCampaignModels later reads back from the targetingRuleByteArray column.
        val campaignRuleJson: String = this.targetingOptionsParser.toJson(targetingOption).toString()

        return this.campaignDataSource.updateCampaignRule(this.db, campaignId, campaignRuleJson)
    }

    fun updateCampaignTimesShown(campaignId: String, campaignTimesShown: Int): Int {
        return this.campaignDataSource.updateCampaignTimesShown(
            this.db,
            campaignId,
            campaignTimesShown
        )
    }

    /**
     * Returns how many campaigns were actually inserted: a model counts only if its status is not
     * INVALID, it has targeting options and insertCampaign does not return -1. For example, three
     * models, one INVALID and one whose insert returns -1, give 1.
     */
    fun insertCampaigns(appId: String, campaignModels: ArrayList<CampaignModel>): Long {
        return campaignModels.fold(0L) { acc, campaignModel ->
            val targetingOptions = campaignModel.targetingOptions
            if (campaignModel.campaignStatus != CampaignStatus.INVALID.status
                && targetingOptions != null) {
                val campaignRuleJson = targetingOptionsParser.toJson(targetingOptions).toString()
                if (campaignDataSource.insertCampaign(db, appId, campaignModel.campaignId, campaignModel.campaignStatus, campaignModel.campaignFormId, "", campaignModel.targetingId, campaignModel.createdAt, campaignModel.bannerPosition.position, campaignRuleJson) != -1L) {
                    return@fold acc + 1
                }
            }
            return@fold acc
        }
    }

    fun updateCampaigns(appId: String, campaignModels: ArrayList<CampaignModel>): Long {
        // Returning early on an empty list skips the read of stored campaigns.
        if (campaignModels.isEmpty()) return 0L

        val existingCampaignModels = getCampaignModels(appId)
        val existingCampaignIds = existingCampaignModels.map { it.campaignId }
        val validCampaignModels = campaignModels.filter { it.campaignStatus != CampaignStatus.INVALID.status }
        // Models whose id is not already stored for appId are dropped here rather than inserted.
        val campaignsToUpdate = validCampaignModels.filter { existingCampaignIds.contains(it.campaignId) }

        return campaignsToUpdate.fold(0L) { acc, campaignModel ->
            val targetingOptions = campaignModel.targetingOptions ?: return@fold acc
            val campaignModelTargetingRuleJson = targetingOptionsParser.toJson(targetingOptions).toString()
            val updateTargetingInt = campaignDataSource.updateCampaignRule(db, campaignModel.campaignId, campaignModelTargetingRuleJson)
            val updateStatusInt = campaignDataSource.updateCampaignStatus(db, campaignModel.campaignId, campaignModel.campaignStatus)
            // Each campaign adds the larger of its two update results, so a rule update of 1 with
            // a status update of 0 still counts the campaign once.
            return@fold acc + maxOf(updateTargetingInt, updateStatusInt)
        }
    }

    fun getCampaignModels(appId: String): ArrayList<CampaignModel> {
        // use closes the cursor when the block ends, including after the break below.
        return campaignDataSource.getCampaignDataWithAppId(db, appId).use { cursor ->
            val campaignList = arrayListOf<CampaignModel>()
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndex("_id"))
                val status = cursor.getString(cursor.getColumnIndex("status"))
                val timesShown = cursor.getInt(cursor.getColumnIndex("timesShown"))
                val formId = cursor.getString(cursor.getColumnIndex("formId"))
                val targetingId = cursor.getString(cursor.getColumnIndex("targetingId"))
                val createdAt = cursor.getString(cursor.getColumnIndex("createdAt"))
                val bannerPosition = BannerPosition.getEnumFromPosition(cursor.getString(cursor.getColumnIndex(
                    "bannerPosition")))

                // A row whose stored rule cannot be parsed calls clearDb and ends the loop, so the
                // returned list holds only the rows read before it.
                try {
                    val targetingOptions = targetingOptionsParser.parse(JSONObject(cursor.getString(cursor.getColumnIndex(
                        "targetingRuleByteArray"))))
                    campaignList.add(CampaignModel(id, status, timesShown, targetingId, formId, createdAt, bannerPosition, targetingOptions))
                } catch (exception: IllegalStateException) {
                    clearDb()
                    break
                } catch (exception: JSONException) {
                    clearDb()
                    break
                }
            }
            return@use campaignList
        }
    }

    fun deleteCampaigns(campaignModelsToDelete: ArrayList<CampaignModel>): Int {
        return campaignDataSource.deleteCampaigns(db, campaignModelsToDelete.map { it.campaignId })
    }

    fun clearDb() {
        campaignDataSource.clear()
    }
}
