/*
 * Builds the home tab from the ViewModel state on each composition: upcomingMedicineDoses turns
 * the medicine list into the next timed doses, the appointment list is reduced to the nearest
 * future entry, and hydrationTargetFor turns the profile weight into a daily water amount. Two
 * remembered flags, read once from localStore, decide whether the disclaimer card and the welcome
 * dialog appear. Dismissing either one writes the flag back to the store before hiding it. Both
 * helpers are pure functions of their arguments plus the current time.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.Medicine
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Today tab: greeting, the coming doses, the next appointment, the water target, the medical
 * disclaimer (until dismissed) and the dedication card; the welcome guide opens on the first start.
 */
@Composable
fun TodayScreen(viewModel: CareViewModel) {
    val store = viewModel.localStore
    // With a null store, the comparison with false gives false, so the guide opens only when a
    // store exists and reports that it has not been dismissed. The same rule applies to the
    // disclaimer below.
    val guideOpen = remember { mutableStateOf(store?.isWelcomeGuideDismissed() == false) }
    val disclaimerOpen = remember { mutableStateOf(store?.isMedicalDisclaimerDismissed() == false) }
    // The time is read once per composition. The dose list and the appointment filter both use
    // this one value, so they agree on what counts as upcoming.
    val now = System.currentTimeMillis()
    val doses = upcomingMedicineDoses(viewModel.state.medicines, now)
    // An appointment whose time cannot be computed maps to -1 and is dropped. One at exactly now
    // is kept because the check is >=. The Long.MAX_VALUE fallback can only apply to entries
    // already filtered out.
    val nextAppointment = viewModel.state.appointments
        .filter { (appointmentMillis(it) ?: -1L) >= now }
        .minByOrNull { appointmentMillis(it) ?: Long.MAX_VALUE }
    val hydration = hydrationTargetFor(viewModel.state.profile.weightKg)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = CareColors.primaryDeep),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("مرحبًا، ${viewModel.state.profile.name}", color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
                Text("نتمنى لك يومًا هادئًا وصحة أفضل.", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                // The hero card shows the ViewModel's message only while it is not blank.
                if (viewModel.message.isNotBlank()) HeroCardMessage(viewModel.message).invoke(this)
            }
        }
        Section("الجرعات القادمة") {
            if (doses.isEmpty()) {
                EmptyStateCard("لا توجد جرعات قادمة", "أضف أدويتك من تبويب الأدوية لتظهر جرعاتها هنا.")
            } else {
                doses.forEach { dose ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(Icons.Outlined.Medication, contentDescription = null, tint = CareColors.primary)
                        Column(Modifier.weight(1f)) {
                            Text(dose.medicine.name, color = CareColors.ink, fontWeight = FontWeight.Bold)
                            // An empty quantity falls back to the dose text, and when both are
                            // blank the second line is left out.
                            val quantity = dose.medicine.quantity.ifBlank { dose.medicine.dose }
                            if (quantity.isNotBlank()) Text(quantity, color = CareColors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        Text(formatTimeForDisplay(dose.time), color = CareColors.primary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Section("الموعد القادم") {
            if (nextAppointment == null) {
                EmptyStateCard("لا توجد مواعيد قادمة", "سجّل مواعيدك من تبويب المواعيد لتظهر هنا.")
            } else {
                Text(nextAppointment.title, color = CareColors.ink, fontWeight = FontWeight.Bold)
                if (nextAppointment.place.isNotBlank()) Text(nextAppointment.place, color = CareColors.muted, style = MaterialTheme.typography.bodyMedium)
                AdaptiveTwoColumnRow(
                    first = { AppointmentCardDateTile(nextAppointment)(it) },
                    second = { AppointmentCardTimeTile(nextAppointment)(it) },
                )
            }
        }
        Section("هدف شرب الماء اليوم") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Outlined.WaterDrop, contentDescription = null, tint = CareColors.primary)
                Text(hydration.displayText, color = CareColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Text(hydration.note, color = CareColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        if (disclaimerOpen.value) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = CareColors.SoftCoral),
                border = BorderStroke(1.dp, CareColors.line),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("تنبيه طبي", color = CareColors.coral, fontWeight = FontWeight.Bold)
                    Text(
                        "هذا التطبيق يساعدك على التنظيم والتذكير فقط، ولا يغني عن استشارة الطبيب أو تعديل العلاج دون إذنه.",
                        color = CareColors.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The flag is saved before the card is hidden; the stored flag is what keeps
                    // the card hidden the next time the screen starts.
                    TextButton(onClick = {
                        store?.setMedicalDisclaimerDismissed(true)
                        disclaimerOpen.value = false
                    }) { Text("فهمت", color = CareColors.coral, fontWeight = FontWeight.Bold) }
                }
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = CareColors.Lavender),
            content = CareCardContent,
        )
    }
    if (guideOpen.value) {
        // Only its button closes the guide, and then for good.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("مرحبًا بك في رحلة شفاء", color = CareColors.ink, fontWeight = FontWeight.Bold) },
            text = { WelcomeGuideContent() },
            confirmButton = {
                Button(
                    onClick = {
                        store?.setWelcomeGuideDismissed(true)
                        guideOpen.value = false
                    },
                    modifier = Modifier.height(CareDimens.compactButtonHeight),
                    shape = CareDimens.buttonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
                ) { Text("ابدأ الآن", fontWeight = FontWeight.Bold) }
            },
        )
    }
}

/**
 * Each dose time of each active medicine whose treatment has not ended, at its next occurrence
 * (today, or tomorrow once today's has passed), soonest first. Doses fall every intervalHours from
 * startTime, timesPerDay of them; a dose before the first or after the last treatment day is left out.
 */
internal fun upcomingMedicineDoses(medicines: List<Medicine>, now: Long): List<UpcomingMedicineDose> =
    medicines.filter { it.status != "stopped" }.flatMap { medicine ->
        doseMinutesOfDay(medicine.startTime.ifBlank { medicine.time }, medicine.timesPerDay, medicine.intervalHours)
            .distinct()
            .map { minutes ->
                val at = Calendar.getInstance().apply {
                    // Each Calendar starts on today's date at now and then takes the dose's hour
                    // and minute. Because of distinct above, dose times that repeat the same
                    // minute produce only one entry.
                    timeInMillis = now
                    set(Calendar.HOUR_OF_DAY, minutes / 60)
                    set(Calendar.MINUTE, minutes % 60)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // A dose earlier than now moves to tomorrow. For example, at 14:30:25, a 20:00
                    // dose stays today, while 08:00 and 14:30:00 both move to tomorrow, because
                    // seconds were zeroed. Adding to DAY_OF_YEAR rolls over into the next year on
                    // the last day.
                    if (timeInMillis < now) add(Calendar.DAY_OF_YEAR, 1)
                }.timeInMillis
                // The dose keeps its own time of day for display, while triggerAt is what the
                // treatment-date filter and the soonest-first sort use.
                UpcomingMedicineDose(medicine, timeValueOfMinutes(minutes), at)
            }
            .filter { formatDateValue(it.triggerAt) >= medicine.treatmentStartDate && (medicine.treatmentEndDate.isBlank() || formatDateValue(it.triggerAt) <= medicine.treatmentEndDate) }
    }.sortedBy { it.triggerAt }

/** 35 ml a day for each kilogram, in cups of 250 ml; without a readable weight, a note asks for it. */
internal fun hydrationTargetFor(weightKg: String): HydrationTarget {
    // A comma is accepted as the decimal mark, so "72,5" reads as 72.5. Text that cannot be read,
    // zero or a negative weight returns the placeholder with 0 ml, 0 cups and "--".
    val weight = weightKg.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
        ?: return HydrationTarget(0, 0, "--", "أضف وزنك في الملف الشخصي ليحسب التطبيق كمية الماء المناسبة لك.")
    // For example, 70 kg gives 2450 ml, and 72.5 kg gives 2537.5, which roundToInt rounds up to
    // 2538.
    val milliliters = (weight * 35).roundToInt()
    // Cups round up, so 2450 ml gives 9.8, shown as 10 cups, and 2538 ml gives 11 cups.
    val cups = ceil(milliliters / 250.0).toInt()
    return HydrationTarget(
        milliliters,
        cups,
        "$milliliters مل (نحو $cups أكواب)",
        "وزّع الماء على ساعات اليوم، واتبع تعليمات طبيبك إن كان عليك تقييد للسوائل.",
    )
}
