/*
 * TodayTest seeds a profile weighing 70 kg, two medicines starting one and three hours from now,
 * and an appointment for tomorrow. It checks that the Today screen lists the sooner dose first and
 * shows the appointment and the water target. It also checks that the start screen and guide, once
 * passed, stay gone after the activity is recreated. TodayRulesTest checks upcomingMedicineDoses
 * and hydrationTargetFor directly with fixed inputs.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Clock time the given number of hours from now, as HH:mm; the US locale keeps the digits
     * Latin whatever the default locale is.
     */
    private fun inHours(hours: Int) = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }
        .let { String.format(Locale.US, "%02d:%02d", it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val store = LocalCareStore(ApplicationProvider.getApplicationContext())
            store.saveProfile(PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1", phone = "05", birthDate = "1990-05-01", weightKg = "70"))
            // The later dose is saved first, so the order on screen must come from start time, not
            // save order.
            store.saveMedicines(listOf(Medicine(id = "late", name = "ميتفورمين", quantity = "حبة", startTime = inHours(3)), Medicine(id = "soon", name = "أسبرين", startTime = inHours(1))))
            // Now plus 86,400,000 ms, one day, formatted as a date.
            val tomorrow = formatDateValue(System.currentTimeMillis() + 86_400_000)
            store.saveAppointments(listOf(Appointment(id = "a", title = "مراجعة السكري", date = tomorrow, time = "10:00")))
        }
    }).around(compose)

    @Test
    fun dosesInOrderAppointmentWaterAndGuideOnce() {
        // The guide is not marked dismissed here, so the test passes the start button and the
        // guide before reading the screen.
        compose.onNodeWithText("ابدأ الآن").performClick()
        compose.onNodeWithText("فهمت").performScrollTo().performClick()
        val soon = compose.onNodeWithText("أسبرين").fetchSemanticsNode().positionInRoot.y
        val late = compose.onNodeWithText("ميتفورمين").fetchSemanticsNode().positionInRoot.y
        // Smaller y means higher, so the dose one hour away is listed above the one three hours
        // away.
        assertTrue(soon < late)
        compose.onNodeWithText("مراجعة السكري").assertExists()
        // For the saved 70 kg the target reads 2450 ml, about 10 cups.
        compose.onNodeWithText("2450 مل (نحو 10 أكواب)").assertExists()
        // After recreation neither the start button nor the guide returns, so both steps are
        // remembered.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("ابدأ الآن").assertDoesNotExist()
        compose.onNodeWithText("فهمت").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class TodayRulesTest {
    @Test
    fun stoppedOrFinishedHaveNoDose() {
        // Fixed now: 10 May 2024 at 12:00 local time.
        val now = Calendar.getInstance().apply { set(2024, Calendar.MAY, 10, 12, 0, 0) }.timeInMillis
        // Two doses a day, six hours apart, from 08:00 gives 08:00 and 14:00.
        val twice = Medicine(startTime = "08:00", timesPerDay = 2, intervalHours = 6)
        val doses = upcomingMedicineDoses(
            listOf(
                twice.copy(name = "a"),
                twice.copy(name = "stopped", status = "stopped"),
                twice.copy(name = "finished", treatmentEndDate = "2024-05-09"),
                twice.copy(name = "lastDay", treatmentEndDate = "2024-05-10"),
                twice.copy(name = "notYet", treatmentStartDate = "2024-05-12"),
            ),
            now,
        )
        // Past noon, 14:00 is next for a and for lastDay, whose end date is today. stopped,
        // finished (ended 9 May) and notYet (starts 12 May) give no dose. a's 08:00 follows the
        // 14:00 doses and lastDay has none, so that 08:00 is the next day's.
        assertEquals(listOf("a 14:00", "lastDay 14:00", "a 08:00"), doses.map { it.medicine.name + " " + it.time })
    }

    @Test
    fun hydrationTargetFollowsWeight() {
        // Blanks around the weight are ignored; the note is compared with the one for plain 70.
        assertEquals(HydrationTarget(2450, 10, "2450 مل (نحو 10 أكواب)", hydrationTargetFor("70").note), hydrationTargetFor(" 70 "))
        // A comma decimal is read; 65 gives 2275 ml, the same 35 ml per kg that turns 70 into
        // 2450.
        assertEquals(2275, hydrationTargetFor("65,0").milliliters)
        // No weight gives zero cups.
        assertEquals(0, hydrationTargetFor("").cups)
        // A non-number gives a note asking for the weight.
        assertTrue(hydrationTargetFor("kg").note.contains("وزنك"))
    }
}
