/*
 * Shows a doctor's report for a chosen date range, which the user can change. Two remembered date
 * strings are passed with the full care state to doctorReportState on every composition. That
 * function filters and sorts the state into a trimmed copy. The copy is then drawn as five fixed
 * sections, each of which shows a muted placeholder line when its list is empty. Nothing is
 * cached, so any change to either date or to the view model's state rebuilds the whole report.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.CareState
import java.util.Calendar

/**
 * Doctor report tab: the patient's summary, then the medicines (with the doses marked in the
 * range), appointments, symptom logs and reports that fall between the two dates (last 30 days
 * by default).
 */
@Composable
fun DoctorReportScreen(viewModel: CareViewModel) {
    // remember, not rememberSaveable, keeps a picked start date across recompositions. A recreated
    // activity still falls back to the default. The default is 30 calendar days back, so a report
    // opened on day 40 of the year starts on day 10.
    val fromDate = remember {
        mutableStateOf(formatDateValue(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -30) }.timeInMillis))
    }
    val toDate = remember { mutableStateOf(formatDateValue(System.currentTimeMillis())) }
    val profile = viewModel.state.profile
    // The range is compared as plain strings, so both dates must stay in the zero-padded
    // year-month-day form for the ordering to match the calendar.
    val report = doctorReportState(viewModel.state, fromDate.value, toDate.value)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        // Both items receive the state holders themselves, so any value they write changes the
        // range and re-runs the filtering above.
        AdaptiveTwoColumnRow(
            first = { ReportsFromDateItem(it, fromDate) },
            second = { ReportsToDateItem(it, toDate) },
        )
        Section("ملخص المريض") {
            InfoLine("الاسم", profile.name.ifBlank { "-" })
            // A computed age from the birth date wins. A blank result falls back to the stored
            // age, then to a dash.
            InfoLine("العمر", calculateAgeFromBirthDate(profile.birthDate).ifBlank { profile.age }.ifBlank { "-" })
            InfoLine("نوع المرض", profile.diseaseType.ifBlank { "-" })
            InfoLine("الطبيب المعالج", profile.primaryDoctor.ifBlank { "-" })
        }
        Section("الأدوية") {
            if (report.medicines.isEmpty()) ReportEmptyLine("لا توجد أدوية في هذه الفترة.")
            report.medicines.forEach { medicine ->
                Text(medicine.name, color = CareColors.ink, fontWeight = FontWeight.Bold)
                // For example, 3 doses, 8 hours and a blank quantity give "3 مرات في اليوم، كل 8
                // ساعة", then the dates. The stopped marker is added only for the exact status
                // "stopped".
                ReportLine(
                    "${medicine.timesPerDay} مرات في اليوم، كل ${medicine.intervalHours} ساعة" +
                        (if (medicine.quantity.isBlank()) "" else "، ${medicine.quantity}") +
                        "، من ${medicine.treatmentStartDate.ifBlank { "-" }} إلى ${medicine.treatmentEndDate.ifBlank { "-" }}" +
                        (if (medicine.status == "stopped") " (متوقف)" else "")
                )
                // doseHistory has already been cut to taken or missed doses inside the range, so
                // any dose not marked "taken" here is a missed one.
                medicine.doseHistory.forEach { dose ->
                    ReportLine("${dose.localDate} ${formatTimeForDisplay(dose.localTime)}: " + if (dose.status == "taken") "تم أخذها" else "فاتت")
                }
            }
        }
        Section("المواعيد") {
            if (report.appointments.isEmpty()) ReportEmptyLine("لا توجد مواعيد في هذه الفترة.")
            // The list arrives sorted by the joined date and time text, so same-day appointments
            // appear in time order only if times share one format.
            report.appointments.forEach {
                ReportLine("${it.date} ${formatTimeForDisplay(it.time)}: ${it.title}" + if (it.place.isBlank()) "" else " - ${it.place}")
            }
        }
        Section("الأعراض") {
            if (report.symptoms.isEmpty()) ReportEmptyLine("لا توجد أعراض مسجلة في هذه الفترة.")
            report.symptoms.forEach {
                // Logs arrive newest first by createdAt. Severity is always shown in parentheses,
                // while notes follow a dash only when they are not blank.
                ReportLine(
                    "${it.localDate} ${formatTimeForDisplay(it.localTime)}: ${it.symptoms.joinToString("، ")} (${it.severity})" +
                        if (it.notes.isBlank()) "" else " - ${it.notes}"
                )
            }
        }
        Section("التقارير") {
            if (report.reports.isEmpty()) ReportEmptyLine("لا توجد تقارير في هذه الفترة.")
            report.reports.forEach {
                // Category and notes are each added only when they are not blank. A bare report
                // shows just its date and title.
                ReportLine("${it.reportDate}: ${it.title}" + (if (it.category.isBlank()) "" else " (${it.category})") + if (it.notes.isBlank()) "" else " - ${it.notes}")
            }
        }
    }
}

@Composable
private fun ReportLine(text: String) = Text(text, color = CareColors.ink, style = MaterialTheme.typography.bodyMedium)

/**
 * Uses the muted color, unlike ReportLine's ink, so empty-section notices stand apart from real
 * entries.
 */
@Composable
private fun ReportEmptyLine(text: String) = Text(text, color = CareColors.muted, style = MaterialTheme.typography.bodyMedium)

/** Whether a "yyyy-MM-dd" date lies from [from] to [to], both included. */
internal fun isDateInRange(date: String, from: String, to: String): Boolean =
    date.isNotBlank() && date >= from && date <= to

/**
 * What the doctor report shows for a range: medicines whose treatment days meet it (blank dates
 * leave that side open) with only their taken or missed doses in it, and the appointments (by
 * date and time), symptom logs and reports (newest first) dated in it.
 */
internal fun doctorReportState(state: CareState, from: String, to: String): CareState = state.copy(
    medicines = state.medicines
        .filter { (it.treatmentStartDate.isBlank() || it.treatmentStartDate <= to) && (it.treatmentEndDate.isBlank() || it.treatmentEndDate >= from) }
        .map { medicine ->
            medicine.copy(doseHistory = medicine.doseHistory.filter { it.status in listOf("taken", "missed") && isDateInRange(it.localDate, from, to) })
        },
    appointments = state.appointments.filter { isDateInRange(it.date, from, to) }.sortedBy { it.date + " " + it.time },
    symptoms = state.symptoms.filter { isDateInRange(it.localDate, from, to) }.sortedByDescending { it.createdAt },
    reports = sortedReports(state.reports.filter { isDateInRange(it.reportDate, from, to) }),
)
