/*
 * Checks pure helpers under Robolectric: age from a birth date, the required-profile check,
 * treatment end dates and report ordering. Each is checked against fixed inputs or against dates
 * built relative to today.
 */
package com.ralnorio.app

import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.ReportImage
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun ageCountsOnlyBirthdaysReached() {
        val reached = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.DAY_OF_YEAR, -1) }
        // Thirty years back and then one day forward puts the birthday tomorrow, so only 29 full
        // years have passed.
        val notYet = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.DAY_OF_YEAR, 1) }
        assertEquals("30", calculateAgeFromBirthDate(formatDateValue(reached.timeInMillis)))
        assertEquals("29", calculateAgeFromBirthDate(formatDateValue(notYet.timeInMillis)))
        assertEquals("", calculateAgeFromBirthDate("not a date"))
        assertEquals("", calculateAgeFromBirthDate(""))
    }

    @Test
    fun requiredDataEndDateAndReportOrder() {
        val full = PatientProfile(name = "سارة", nationalId = "1", phone = "05", birthDate = "1990-01-01", gender = "أنثى", diseaseType = "سكري")
        assertTrue(hasRequiredPatientData(full))
        // A phone holding only a space counts as missing, so a blank value fails the check just
        // like an empty one.
        assertFalse(hasRequiredPatientData(full.copy(phone = " ")))

        // Eight days counted from 28 February 2024 run through the leap day 29 February to 6
        // March, so the start day is day one.
        assertEquals("2024-03-06", calculateTreatmentEndDate("2024-02-28", 8))

        val reports = listOf(
            ReportImage(id = "old", reportDate = "2024-01-01", createdAt = 5),
            ReportImage(id = "newFirst", reportDate = "2024-05-01", createdAt = 1),
            ReportImage(id = "newLast", reportDate = "2024-05-01", createdAt = 2),
        )
        // Later reportDate comes first; the two 2024-05-01 reports tie and fall back to createdAt,
        // with the larger value first.
        assertEquals(listOf("newLast", "newFirst", "old"), sortedReports(reports).map { it.id })
    }
}
