/*
 * Drives the medicines form and list under Robolectric and checks three things: the stored
 * Medicine, its dose history, and the alarms scheduled per repeat time. fillForm opens the tab and
 * fills a two-a-day plan starting at the picker's default time. The tests then save, edit, record
 * doses, stop, reactivate or delete, and read LocalCareStore and the shadow AlarmManager after
 * each step. The outer rule stores a profile before the compose rule launches MainActivity.
 */
package com.ralnorio.app

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.PatientProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MedicinesTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var context: Context

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            context = ApplicationProvider.getApplicationContext()
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val profile = PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1012345678", phone = "0500000000", birthDate = "1990-05-01")
            LocalCareStore(context).saveState(CareState(profile = profile))
        }
    }).around(compose)

    private fun stored() = LocalCareStore(context).loadState().medicines

    /**
     * Turns each scheduled alarm into its saved intent and keeps those whose EXTRA_MEDICINE_ID
     * matches. With two doses a day, an active medicine should have two.
     */
    private fun alarmsFor(id: String) = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent }
        .filter { it.getStringExtra(EXTRA_MEDICINE_ID) == id }

    /**
     * Calendar's day arithmetic carries over month and year ends. daysFromToday(4) is the fifth
     * day counting today, the end date of a five-day course.
     */
    private fun daysFromToday(days: Int) = formatDateValue(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.timeInMillis)

    /** Fills the form: two doses a day from 08:00 (the time picker's default) for [days] days from today. */
    private fun fillForm(name: String, days: String) {
        compose.onNodeWithText("الأدوية").performClick()
        compose.onNodeWithText("إضافة دواء").performClick()
        compose.onNodeWithText("اسم الدواء").performTextInput(name)
        compose.onNodeWithText("الكمية، مثال: حبة واحدة أو 5 مل").performTextInput("حبة واحدة")
        // Chooses two doses a day; the stored intervalHours of 12 shows the form spreads them
        // evenly over the day.
        compose.onNodeWithText("2 مرات").performScrollTo().performClick()
        compose.onNodeWithText("بداية أول جرعة").performScrollTo().performClick()
        compose.onNodeWithText("تأكيد").performClick()
        // The field is cleared before typing, so the digits replace its existing value instead of
        // being added to it.
        compose.onNodeWithText("عدد أيام العلاج").performTextClearance()
        compose.onNodeWithText("عدد أيام العلاج").performTextInput(days)
    }

    private fun save() = compose.onNodeWithText("حفظ الدواء").performScrollTo().performClick()

    @Test
    fun medicineAddedThroughTheScreenIsShownStoredAndRemindedAtBothDoses() {
        fillForm("أموكسيسيلين", "5")
        // The preview: the next of 08:00 and 20:00 after now, and the fifth day counting today.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // With doses at 08:00 and 20:00, an hour from 8 to 19 means 08:00 has passed and 20:00
        // comes next, shown in 12-hour form as 8:00 with the evening marker. Any other hour gives
        // 8:00 with the morning marker; at 14:00, for example, the preview shows 20:00.
        compose.onNodeWithText("الجرعة التالية").onParent().assert(hasAnyChild(hasText(if (hour in 8..19) "8:00 م" else "8:00 ص")))
        compose.onNodeWithText(daysFromToday(4)).assertExists()
        save()

        compose.onNodeWithText("أموكسيسيلين").assertExists()
        val saved = stored().single()
        // Two doses, 12 hours apart, from 08:00 for 5 days, ending today + 4, with status active.
        assertEquals(listOf<Any>(2, 12, "08:00", 5, daysFromToday(4), "active"),
            listOf(saved.timesPerDay, saved.intervalHours, saved.startTime, saved.treatmentDays, saved.treatmentEndDate, saved.status))
        // One alarm per dose time, told apart by EXTRA_REPEAT_TIME.
        assertEquals(setOf("08:00", "20:00"), alarmsFor(saved.id).map { it.getStringExtra(EXTRA_REPEAT_TIME) }.toSet())
    }

    @Test
    fun blankNameKeepsSaveDisabledAndDayCountIsClampedTo365() {
        // A name of only a space counts as blank, and 400 days is beyond the allowed count.
        fillForm(" ", "400")
        compose.onNodeWithText("حفظ الدواء").assertIsNotEnabled()
        // The day count is limited to 365, so the preview shows an end date of today + 364.
        compose.onNodeWithText(daysFromToday(364)).assertExists()
        compose.onNodeWithText("اسم الدواء").performTextInput("ميتفورمين")
        save()
        // The stored medicine keeps the limited 365 days, not the typed 400.
        assertEquals(listOf(365 to daysFromToday(364)), stored().map { it.treatmentDays to it.treatmentEndDate })

        // An edit keeps the id and replaces the two alarms.
        compose.onNodeWithContentDescription("تعديل الدواء").performScrollTo().performClick()
        compose.onNodeWithText("الكمية، مثال: حبة واحدة أو 5 مل").performTextClearance()
        compose.onNodeWithText("الكمية، مثال: حبة واحدة أو 5 مل").performTextInput("حبتان")
        compose.onNodeWithText("حفظ التعديل").performScrollTo().performClick()
        val edited = stored().single()
        assertEquals("حبتان", edited.quantity)
        // Still two alarms after the edit, not four, so the earlier pair was cancelled before the
        // new pair was scheduled.
        assertEquals(2, alarmsFor(edited.id).size)
    }

    @Test
    fun doseRecordsMarkTakenAndStopCancelsAlarmsUntilReactivated() {
        fillForm("ميتفورمين", "5")
        save()
        val id = stored().single().id
        // The current minute as HH:mm, passed to medicineDoseWasTaken to ask about the dose at
        // this moment.
        val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())

        // A missed record first, then a taken one. Both stay in doseHistory in that order, and the
        // check flips from false to true once the taken record is added.
        compose.onNodeWithText("فاتت الجرعة").performScrollTo().performClick()
        assertFalse(medicineDoseWasTaken(stored().single(), now))
        compose.onNodeWithText("تم أخذ الجرعة").performScrollTo().performClick()
        assertTrue(medicineDoseWasTaken(stored().single(), now))
        assertEquals(listOf("missed", "taken"), stored().single().doseHistory.map { it.status })
        // The card reflects the taken dose as well.
        compose.onNodeWithText("تم أخذها", substring = true).assertExists()

        compose.onNodeWithText("إيقاف الدواء").performScrollTo().performClick()
        assertEquals("stopped", stored().single().status)
        // Stopping the medicine cancels both of its alarms.
        assertEquals(0, alarmsFor(id).size)
        compose.onNodeWithText("إعادة تفعيل الدواء").performScrollTo().performClick()
        // Reactivating schedules both dose alarms again.
        assertEquals(2, alarmsFor(id).size)

        compose.onAllNodesWithText("حذف")[0].performScrollTo().performClick()
        assertTrue(stored().isEmpty())
        // Deleting removes the medicine and cancels every alarm tied to its id.
        assertEquals(0, alarmsFor(id).size)
    }
}
