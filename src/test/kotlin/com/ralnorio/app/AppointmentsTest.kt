/*
 * Drives MainActivity's appointments screen under Robolectric against a store seeded with two
 * appointments, then checks two things directly: the list persisted in LocalCareStore and the
 * alarms held by the shadow AlarmManager. The outer rule saves the profile and appointments before
 * the compose rule launches the activity, so the screen reads the seeded data on its first start.
 * Both tests open the appointments tab first, then act on the form or on the cards.
 */
package com.ralnorio.app

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.PatientProfile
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

@RunWith(RobolectricTestRunner::class)
class AppointmentsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var context: Context
    /**
     * The seed list puts this later appointment first, so the ordering check can only pass if the
     * screen sorts by date rather than keeping stored order.
     */
    private val later = Appointment(id = "later", title = "متابعة", date = "2031-03-01", time = "09:00")
    private val sooner = Appointment(id = "sooner", title = "تحليل", date = "2030-06-01", time = "09:00")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            context = ApplicationProvider.getApplicationContext()
            // Reports the credential service as unavailable before the activity starts.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val profile = PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1012345678", phone = "0500000000", birthDate = "1990-05-01")
            LocalCareStore(context).saveState(CareState(profile = profile, appointments = listOf(later, sooner)))
        }
    }).around(compose)

    private fun stored() = LocalCareStore(context).loadState().appointments

    /**
     * Keeps only the scheduled alarms whose PendingIntent carries this id in EXTRA_TARGET_ID. An
     * empty result means no reminder is pending for that appointment.
     */
    private fun alarmsFor(id: String) = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.getStringExtra(EXTRA_TARGET_ID) == id }

    /**
     * Vertical position of the node in the root, where a smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun appointmentAddedThroughTheScreenIsShownStoredAndRemindedAnHourBefore() {
        compose.onNodeWithText("المواعيد").performScrollTo().performClick()
        compose.onNodeWithText("إضافة موعد").performClick()
        compose.onNodeWithText("عنوان الموعد").performTextInput("مراجعة القلب")
        compose.onNodeWithText("الطبيب أو المستشفى").performTextInput("مستشفى الملك فهد")
        // Takes the first match because the label text can match more than one node;
        // performScrollTo brings the field into view before the click.
        compose.onAllNodesWithText("التاريخ")[0].performScrollTo().performClick()
        // Switches the date picker to its text field, so the date can be typed instead of chosen
        // on the calendar grid.
        compose.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        // The digits are typed as month, day and year: 01152030 is stored as 2030-01-15, which the
        // assertion below checks.
        compose.onNodeWithText("Date", substring = true).performTextInput("01152030")
        compose.onNodeWithText("تأكيد").performClick()
        compose.onAllNodesWithText("الوقت")[0].performScrollTo().performClick()
        // The time picker is confirmed unchanged, so its default becomes the stored time of 08:00.
        compose.onNodeWithText("تأكيد").performClick()
        compose.onNodeWithText("حفظ الموعد").performScrollTo().performClick()

        compose.onNodeWithText("مراجعة القلب").assertExists()
        compose.onNodeWithText("مستشفى الملك فهد").assertExists()
        val saved = stored().single { it.title == "مراجعة القلب" }
        // No type is entered on the form, so the last value is whatever the form fills in by
        // itself.
        assertEquals(listOf("2030-01-15", "08:00", "مستشفى الملك فهد", "زيارة طبية"), listOf(saved.date, saved.time, saved.place, saved.type))
        // Exactly one alarm is expected, firing 60 * 60_000 = 3 600 000 ms before
        // appointmentMillis; an appointment at 08:00 on the saved date gives an alarm at 07:00
        // that day.
        assertEquals(listOf(appointmentMillis(saved)!! - 60 * 60_000L), alarmsFor(saved.id).map { it.triggerAtTime })
    }

    @Test
    fun listShowsSoonestFirstAndEditReplacesWhileDeleteRemovesWithItsReminder() {
        compose.onNodeWithText("المواعيد").performScrollTo().performClick()
        // The 2030-06-01 entry must appear above the 2031-03-01 entry, even though the store lists
        // it second.
        assertTrue(top("تحليل") < top("متابعة"))

        // After sorting, the first edit button belongs to the top card, the "sooner" appointment.
        // The stored ids checked below confirm which one was edited.
        compose.onAllNodesWithText("تعديل")[0].performScrollTo().performClick()
        compose.onNodeWithText("عنوان الموعد").performTextClearance()
        // With the title cleared, the save button must be disabled.
        compose.onNodeWithText("حفظ التعديل").assertIsNotEnabled()
        compose.onNodeWithText("عنوان الموعد").performTextInput("تحليل السكر")
        compose.onNodeWithText("حفظ التعديل").performScrollTo().performClick()
        compose.onNodeWithText("تحليل السكر").assertExists()
        // The id "sooner" survives with the new title and the count stays at two, so the edit
        // replaced the entry instead of adding one.
        assertEquals(setOf("sooner" to "تحليل السكر", "later" to "متابعة"), stored().map { it.id to it.title }.toSet())
        // The edited appointment still has exactly one alarm, not one per save.
        assertEquals(1, alarmsFor("sooner").size)

        // The first delete button is again on the top card, which is the edited "sooner" entry.
        compose.onAllNodesWithText("حذف")[0].performScrollTo().performClick()
        compose.onNodeWithText("تحليل السكر").assertDoesNotExist()
        assertEquals(listOf("later"), stored().map { it.id })
        // Deleting the appointment also cancels its reminder.
        assertEquals(0, alarmsFor("sooner").size)
    }
}
