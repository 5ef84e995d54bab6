/*
 * Drives the settings tab of MainActivity under Robolectric, with a profile and one medicine saved
 * before the activity starts. Changing the lunch time must be stored and must move its alarm.
 * Export must reach a share chooser whose content URI serves the JSON of the saved state. Local
 * deletion must empty the store, drop every alarm and bring back the start screen. A failed
 * export, run straight on a CareViewModel, must set its error message and start no chooser.
 */
package com.ralnorio.app

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val store = LocalCareStore(app)
            store.setWelcomeGuideDismissed(true)
            val profile = PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1", phone = "05", birthDate = "1990-05-01")
            store.saveState(CareState(profile = profile, medicines = listOf(Medicine(id = "m1", name = "أموكسيسيلين", startTime = "08:00"))))
        }
    }).around(compose)

    /**
     * Alarms held by the shadowed AlarmManager; a test picks one out by the EXTRA_ID string on its
     * PendingIntent's saved intent.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun openSettings() {
        // The start schedules every reminder after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText("الإعدادات").performScrollTo().performClick()
    }

    @Test
    fun changedLunchTimeIsStoredAndTheAlarmRescheduled() {
        openSettings()
        compose.onNodeWithText("وقت الغداء").performClick()
        // 13:30 is afternoon on the 12-hour dial, so its 2 o'clock keeps PM and the 30 minutes.
        compose.onNodeWithContentDescription("2 o'clock").performClick()
        compose.onNodeWithText("تأكيد").performClick()

        // Only the hour changed, so the store holds 14:30, and the row shows it on the 12-hour
        // clock with the Arabic PM mark.
        assertEquals("14:30", LocalCareStore(app).loadReminderSettings().lunchTime)
        compose.onNodeWithText("2:30 م").assertExists()
        // single() also fails if the old lunch alarm survived beside the new one, so the
        // reschedule replaces the alarm rather than adding one.
        val lunch = alarms().single { shadowOf(it.operation).savedIntent.getStringExtra(EXTRA_ID) == "meal-lunch" }
        val at = Calendar.getInstance().apply { timeInMillis = lunch.triggerAtTime }
        // The trigger time, read in local time, must land on 14:30.
        assertEquals(14 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
    }

    @Test
    fun exportOffersTheJsonFileThroughTheChooser() {
        openSettings()
        compose.onNodeWithText("تصدير نسخة من البيانات").performScrollTo().performClick()
        // Lets the export work finish before the started activities are read.
        compose.waitForIdle()

        // nextStartedActivity hands out each started intent once and then null, which ends the
        // sequence; first() throws if no chooser was started.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the send intent, whose stream extra points at the exported file.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Reading through the content resolver shows the URI is served and holds the JSON of the
        // seeded state.
        val json = JSONObject(app.contentResolver.openInputStream(uri)!!.reader().readText())
        assertEquals("أموكسيسيلين", json.getJSONArray("medicines").getJSONObject(0).getString("name"))
        compose.onNodeWithText("تم تجهيز نسخة البيانات.").assertExists()
    }

    @Test
    fun localDeleteEmptiesTheStoreCancelsEveryAlarmAndReturnsToOnboarding() {
        openSettings()
        // Precondition: startup scheduled alarms, so the empty list below shows they were
        // cancelled rather than never made.
        assertTrue(alarms().isNotEmpty())
        compose.onNodeWithText("حذف البيانات من هذا الجهاز").performScrollTo().performClick()
        // Confirms the deletion in its dialog.
        compose.onNodeWithText("حذف").performClick()

        // The stored state equals a default CareState, so nothing of the seeded profile or
        // medicine remains.
        assertEquals(CareState(), LocalCareStore(app).loadState())
        assertEquals(emptyList<Any>(), alarms())
        compose.onNodeWithText("الإعدادات").assertDoesNotExist()
        compose.onNodeWithText("ابدأ الآن").assertExists()
    }

    @Test
    fun failedExportSetsItsMessageAndOpensNothing() {
        // A plain file where the exports folder belongs makes the cache write fail.
        File(app.cacheDir, "exports").apply { deleteRecursively() }.writeText("")
        val model = CareViewModel()
        // Runs the export straight on the view model, without the screen, in runBlocking's scope.
        runBlocking { ExportDataCoroutine(app, model)(this) }
        assertEquals("تعذر تجهيز نسخة البيانات الآن. حاول مرة أخرى.", model.message)
        // Drains every started activity; none of them may be a chooser.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
    }
}
