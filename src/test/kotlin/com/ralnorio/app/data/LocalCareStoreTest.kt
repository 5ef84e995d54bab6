/*
 * Exercises LocalCareStore against Robolectric's SharedPreferences file "rihlat-shifa-local",
 * planting raw keys directly to set up stored forms and inspecting which keys the store leaves
 * behind. The four tests cover per-section loading that falls back to a legacy "state" JSON blob,
 * the pending-operation queue with its deleted-id record and sync-choice flag, deduplicated
 * deletion records, and reminder settings that default field by field. JUnit builds a new instance
 * per test, so prefs and store are created again for each one.
 */
package com.ralnorio.app.data

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalCareStoreTest {
    /**
     * Must name the same preferences file LocalCareStore uses, or the keys planted here would
     * never reach the store.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rihlat-shifa-local", Context.MODE_PRIVATE)
    private val store = LocalCareStore(RuntimeEnvironment.getApplication())

    @Test
    fun sectionsFallBackToLegacyStateUntilSaveStateDropsIt() {
        val legacy = """{"profile":{"name":"سارة","age":"40"},
            "medicines":[{"id":"m1","name":"قديم"}],
            "appointments":[{"id":"a1","title":"مراجعة"}],
            "symptoms":[{"id":"s1","symptoms":["صداع"],"createdAt":5}],
            "reports":[{"id":"r1","title":"تحليل","fileId":"F1","createdAt":7}]}"""
        // Only medicines gets its own key; the other sections exist only inside the legacy blob,
        // so their expected values below prove the fallback.
        prefs.edit().putString("state", legacy).putString("medicines", "[]").commit()

        val state = store.loadState()
        assertEquals(PatientProfile(name = "سارة", age = "40"), state.profile)
        // The section's own key wins even when it holds an empty list.
        assertEquals(emptyList<Medicine>(), state.medicines)
        assertEquals(listOf(Appointment(id = "a1", title = "مراجعة")), state.appointments)
        assertEquals(listOf(SymptomLog(id = "s1", symptoms = listOf("صداع"), createdAt = 5)), state.symptoms)
        // The legacy report's fileId comes back as driveFileId, so the fallback maps that field
        // name while parsing.
        assertEquals(listOf(ReportImage(id = "r1", title = "تحليل", driveFileId = "F1", createdAt = 7)), state.reports)

        // The nested DoseRecord checks that lists inside a section survive the save and load round
        // trip, not just top-level fields.
        val saved = state.copy(medicines = listOf(Medicine(id = "m2", doseHistory = listOf(DoseRecord("d1", "taken", createdAt = 9)))))
        store.saveState(saved)
        // With the legacy key gone, the next load still equals saved, so every section, profile
        // included, must now come from its own storage.
        assertFalse(prefs.contains("state"))
        assertEquals(saved, store.loadState())
    }

    @Test
    fun pendingQueueKeepsDistinctIdsAndRemovesByIdUntilCleared() {
        store.enqueue("medicine", JSONObject().put("id", "m1"))
        store.enqueue("delete", JSONObject().put("collection", "medicines").put("id", "m1"))
        val queued = store.pendingOperations()
        assertEquals(listOf("medicine", "delete"), queued.map { it.type })
        // Ids end in a running counter, -0 then -1, so two enqueues get distinct ids whatever
        // comes before it.
        assertTrue(queued[0].id.endsWith("-0") && queued[1].id.endsWith("-1"))
        assertEquals("m1", JSONObject(queued[0].payload).getString("id"))

        store.removePending(queued[0].id)
        // Removal by id leaves the other entry unchanged.
        assertEquals(listOf(queued[1]), store.pendingOperations())

        store.recordDeleted("medicines", "m1")
        store.setSyncChoicePending(true)
        // Clearing also wipes the deleted-id record and the sync-choice flag set just before it.
        store.clearPendingOperations()
        assertEquals(emptyList<PendingOperation>(), store.pendingOperations())
        assertEquals(emptyMap<String, Set<String>>(), store.deletedIds())
        assertFalse(store.isSyncChoicePending())
    }

    @Test
    fun recordDeletedKeepsEachIdOnceAndSkipsBlanks() {
        store.recordDeleted("medicines", "m1")
        store.recordDeleted("medicines", "m1")
        store.recordDeleted("medicines", "m2")
        store.recordDeleted("reports", "r1")
        // A blank collection, or an id that is only a space, is dropped, as the expected map
        // shows.
        store.recordDeleted("", "x")
        store.recordDeleted("symptoms", " ")
        assertEquals(mapOf("medicines" to setOf("m1", "m2"), "reports" to setOf("r1")), store.deletedIds())
    }

    @Test
    fun reminderSettingsDefaultPerMissingKey() {
        // With no stored JSON, every field takes its data-class default.
        assertEquals(ReminderSettings(), store.loadReminderSettings())
        prefs.edit().putString("reminder_settings", """{"waterEnabled":false,"lunchTime":"14:00"}""").commit()
        // Each key missing from the stored JSON keeps its own default, so only waterEnabled and
        // lunchTime differ from ReminderSettings().
        assertEquals(ReminderSettings(waterEnabled = false, lunchTime = "14:00"), store.loadReminderSettings())

        val changed = ReminderSettings(importance = "default", medicineFollowUpEnabled = false, medicineFollowUpMinutes = 30)
        store.saveReminderSettings(changed)
        assertEquals(changed, store.loadReminderSettings())
    }
}
