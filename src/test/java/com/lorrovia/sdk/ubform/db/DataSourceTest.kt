/*
 * Tests CampaignDataSource and FormDataSource against the real DatabaseHelper database under
 * Robolectric. The tests cover duplicate-id inserts, per-column updates, per-app reads, counted
 * deletes and form replacement. Unknown ids answer 0 rows or an empty string. Both stores are
 * emptied before each test so that each test starts with no rows.
 */
package com.lorrovia.sdk.ubform.db

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataSourceTest {
    private lateinit var db: SQLiteDatabase

    @Before
    fun openDatabase() {
        // The helper is a process-wide singleton, so rows left by earlier tests would still be
        // there without the clearing below.
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).writableDatabase
        CampaignDataSource.clear()
        FormDataSource.deleteAll(db)
    }

    /**
     * Only the campaign id, app id and status vary; every other column gets a fixed value, with
     * the form set to {"form":1} and the rule to {"rule":1}.
     */
    private fun insert(campaignId: String, appId: String = "app-1", status: String = "active"): Long =
        CampaignDataSource.insertCampaign(db, appId, campaignId, status, "form-$campaignId", "{\"form\":1}",
            "target-1", "2025-01-01", "top", "{\"rule\":1}")

    /** Each row of the app as _id to (status, timesShown, rule). */
    private fun rows(appId: String = "app-1"): Map<String, Triple<String, Int, String>> =
        CampaignDataSource.getCampaignDataWithAppId(db, appId).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.associate {
                // Rows are keyed by _id, which holds the campaign id, and reduced to status,
                // timesShown and the rule text stored in targetingRuleByteArray.
                it.getString(it.getColumnIndex("_id")) to Triple(it.getString(it.getColumnIndex("status")),
                    it.getInt(it.getColumnIndex("timesShown")), it.getString(it.getColumnIndex("targetingRuleByteArray")))
            }
        }

    @Test
    fun insertKeepsTheFirstCampaignWithAnId() {
        // insert answers the new row id, or -1 when the row is not stored.
        assertEquals(true, insert("c1") != -1L)
        // The second insert with id c1 fails with -1, and the stored row keeps status active and
        // timesShown 0.
        assertEquals(-1L, insert("c1", status = "paused"))
        assertEquals(mapOf("c1" to Triple("active", 0, "{\"rule\":1}")), rows())
    }

    @Test
    fun updatesChangeOnlyTheirColumnOfAStoredCampaign() {
        insert("c1")
        // Each update answers the number of rows changed: 1 for a stored id.
        assertEquals(1, CampaignDataSource.updateCampaignTimesShown(db, "c1", 3))
        assertEquals(1, CampaignDataSource.updateCampaignStatus(db, "c1", "paused"))
        assertEquals(1, CampaignDataSource.updateCampaignRule(db, "c1", "{\"rule\":2}"))
        assertEquals(mapOf("c1" to Triple("paused", 3, "{\"rule\":2}")), rows())
        assertEquals("{\"form\":1}", CampaignDataSource.getForm(db, "c1"))
        assertEquals(1, CampaignDataSource.updateCampaignForm(db, "c1", "{\"form\":2}"))
        assertEquals("{\"form\":2}", CampaignDataSource.getForm(db, "c1"))
        assertEquals("{\"rule\":2}", CampaignDataSource.getRule(db, "c1"))

        assertEquals(0, CampaignDataSource.updateCampaignTimesShown(db, "unknown", 3))
        assertEquals(0, CampaignDataSource.updateCampaignStatus(db, "unknown", "paused"))
        assertEquals(0, CampaignDataSource.updateCampaignForm(db, "unknown", "{}"))
        assertEquals(0, CampaignDataSource.updateCampaignRule(db, "unknown", "{}"))
        // An unknown id answers an empty string rather than null.
        assertEquals("", CampaignDataSource.getForm(db, "unknown"))
        assertEquals("", CampaignDataSource.getRule(db, "unknown"))
    }

    @Test
    fun readsOnlyTheAppsCampaigns() {
        insert("c1")
        insert("c2", appId = "app-2")
        assertEquals(setOf("c1"), rows("app-1").keys)
        assertEquals(setOf("c2"), rows("app-2").keys)
    }

    @Test
    fun deleteCountsOnlyRemovedRowsAndClearEmptiesTheStore() {
        insert("c1")
        insert("c2")
        insert("c3")
        // The duplicate c1 and the unknown id add nothing, so the count is 1 even though three ids
        // were passed.
        assertEquals(1, CampaignDataSource.deleteCampaigns(db, listOf("c1", "c1", "unknown")))
        assertEquals(setOf("c2", "c3"), rows().keys)
        // clear takes no database argument and still empties the campaign rows read through db.
        CampaignDataSource.clear()
        assertEquals(emptyMap<String, Any>(), rows())
    }

    @Test
    fun formsAreReplacedReadAndDeleted() {
        FormDataSource.insert(db, "f1", "{\"v\":1}")
        // A second insert with id f1 replaces the first instead of failing.
        FormDataSource.insert(db, "f1", "{\"v\":2}")
        FormDataSource.insert(db, "f2", "{}")
        assertEquals("{\"v\":2}", FormDataSource.getFormById(db, "f1"))
        assertEquals("", FormDataSource.getFormById(db, "unknown"))
        // Two rows remain, because f1 was replaced rather than added twice.
        assertEquals(2, FormDataSource.deleteAll(db))
        assertEquals("", FormDataSource.getFormById(db, "f1"))
    }
}
