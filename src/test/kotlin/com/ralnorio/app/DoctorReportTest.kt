/*
 * Checks the doctor report two ways: on screen, where data seeded at fixed offsets from today must
 * be cut to the last thirty days, and directly through doctorReportState with a fixed March 2024
 * range. The outer rule marks the welcome guide dismissed and saves the state before the compose
 * rule launches MainActivity, so the report reads the seeded data.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.DoseRecord
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.ReportImage
import com.ralnorio.app.data.SymptomLog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class DoctorReportTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Today's time minus days * 86 400 000 ms, formatted by formatDateValue. For example,
     * daysAgo(40) is the date forty days back.
     */
    private fun daysAgo(days: Int) = formatDateValue(System.currentTimeMillis() - days * 86_400_000L)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val store = LocalCareStore(ApplicationProvider.getApplicationContext())
            // Marks the welcome guide dismissed, as startApp does for a returning user.
            store.setWelcomeGuideDismissed(true)
            store.saveState(
                CareState(
                    profile = PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1", phone = "05", birthDate = "1990-05-01", primaryDoctor = "د. علي"),
                    appointments = listOf(Appointment(title = "زيارة حديثة", date = daysAgo(5), time = "10:00"), Appointment(title = "زيارة قديمة", date = daysAgo(40), time = "10:00")),
                    symptoms = listOf(SymptomLog(symptoms = listOf("صداع"), localDate = daysAgo(2)), SymptomLog(symptoms = listOf("غثيان"), localDate = daysAgo(31))),
                    reports = listOf(ReportImage(title = "تحليل الدم", reportDate = daysAgo(0)), ReportImage(title = "أشعة قديمة", reportDate = daysAgo(60))),
                )
            )
        }
    }).around(compose)

    @Test
    fun lastThirtyDaysOnly() {
        compose.onNodeWithText("تقرير الطبيب").performScrollTo().performClick()
        compose.onNodeWithText("د. علي").assertExists()
        // Matched by substring, since an entry may sit inside a longer line of report text.
        listOf("زيارة حديثة", "صداع", "تحليل الدم").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        listOf("زيارة قديمة", "غثيان", "أشعة قديمة").forEach { compose.onNodeWithText(it, substring = true).assertDoesNotExist() }
    }

    @Test
    fun rangeKeepsWhatMeetsIt() {
        // One dose falls inside the range on 2024-03-05; the other, on 2024-02-01, falls before
        // the range starts.
        val doses = listOf(DoseRecord(id = "in", status = "taken", localDate = "2024-03-05"), DoseRecord(id = "out", status = "missed", localDate = "2024-02-01"))
        val state = CareState(
            medicines = listOf(
                Medicine(id = "m", treatmentStartDate = "2024-02-01", treatmentEndDate = "2024-03-10", doseHistory = doses),
                Medicine(id = "before", treatmentEndDate = "2024-02-28"),
                Medicine(id = "after", treatmentStartDate = "2024-04-01"),
            ),
            appointments = listOf(Appointment(id = "edge", date = "2024-03-31"), Appointment(id = "next", date = "2024-04-01")),
        )
        // The range runs from 2024-03-01 to 2024-03-31, with both ends given as yyyy-MM-dd
        // strings.
        val report = doctorReportState(state, "2024-03-01", "2024-03-31")
        assertEquals(listOf("m"), report.medicines.map { it.id })
        // Kept medicines also have their dose history cut to the range.
        assertEquals(listOf("in"), report.medicines[0].doseHistory.map { it.id })
        assertEquals(listOf("edge"), report.appointments.map { it.id })
    }
}
