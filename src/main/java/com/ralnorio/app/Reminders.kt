package com.ralnorio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.ReminderSettings
import java.util.Calendar
import java.util.Locale

// At most four doses a day, matching the medicine form's 1..4 choice.
private const val MAX_DOSES_PER_DAY = 4

private val WATER_TIMES = listOf("09:00", "12:00", "15:00", "18:00", "21:00")

private const val WEEKLY_PRAYER_ID = "weekly-prayer"

private fun appointmentReminderId(appointmentId: String) = "appointment-$appointmentId"

private fun medicineDoseId(medicineId: String, index: Int) = "medicine-$medicineId-$index"

// "أحمد، " before the message, or nothing while the profile has no name.
private fun greeting(profile: PatientProfile) = profile.name.trim().let { if (it.isBlank()) "" else "$it، " }

/**
 * Alarms are inexact (setAndAllowWhileIdle): the app holds no exact-alarm permission. The request
 * code is the reminder id's hash, so the same id replaces or cancels the same alarm.
 */
private fun setReminderAlarm(context: Context, id: String, triggerAtMillis: Long, extras: Intent.() -> Unit) {
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    val intent = Intent(context, ReminderReceiver::class.java).apply {
        putExtra(EXTRA_ID, id)
        extras()
    }
    val pendingIntent = PendingIntent.getBroadcast(
        context,
        id.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
}

private fun cancelReminder(context: Context, id: String) {
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    val pendingIntent = PendingIntent.getBroadcast(
        context,
        id.hashCode(),
        Intent(context, ReminderReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    ) ?: return
    alarmManager.cancel(pendingIntent)
    pendingIntent.cancel()
}

// Today's or a later day's [time] ("HH:mm"), set on [calendar]; false when the time is invalid.
private fun Calendar.setTimeOfDay(time: String): Boolean {
    val parts = time.split(":")
    val hour = parts.getOrNull(0)?.trim()?.toIntOrNull()
    val minute = parts.getOrNull(1)?.trim()?.toIntOrNull()
    if (hour == null || minute == null || hour !in 0..23 || minute !in 0..59) return false
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return true
}

// Moves the calendar forward by whole days (or weeks) until it lies in the future.
private fun Calendar.rollIntoFuture(field: Int) {
    val now = System.currentTimeMillis()
    while (timeInMillis <= now) add(field, 1)
}

fun scheduleDailyReminder(
    context: Context,
    id: String,
    title: String,
    body: String,
    time: String,
    endAtMillis: Long = 0L,
    medicineId: String = "",
    isMedicineFollowUp: Boolean = false,
    targetTab: String = "",
    targetId: String = "",
) {
    val calendar = Calendar.getInstance()
    if (!calendar.setTimeOfDay(time)) return
    calendar.rollIntoFuture(Calendar.DAY_OF_YEAR)
    if (endAtMillis > 0L && calendar.timeInMillis > endAtMillis) return
    setReminderAlarm(context, id, calendar.timeInMillis) {
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_BODY, body)
        putExtra(EXTRA_REPEAT_DAILY, true)
        putExtra(EXTRA_REPEAT_TIME, time)
        putExtra(EXTRA_END_AT_MILLIS, endAtMillis)
        putExtra(EXTRA_MEDICINE_ID, medicineId)
        putExtra(EXTRA_MEDICINE_FOLLOW_UP, isMedicineFollowUp)
        putExtra(EXTRA_TARGET_TAB, targetTab)
        putExtra(EXTRA_TARGET_ID, targetId)
    }
}

/** [day] is a Calendar day of week (Calendar.FRIDAY is 6). */
fun scheduleWeeklyReminder(
    context: Context,
    id: String,
    title: String,
    body: String,
    day: Int,
    time: String,
    targetTab: String = "",
    targetId: String = "",
) {
    val calendar = Calendar.getInstance()
    if (!calendar.setTimeOfDay(time)) return
    calendar.set(Calendar.DAY_OF_WEEK, day)
    calendar.rollIntoFuture(Calendar.WEEK_OF_YEAR)
    setReminderAlarm(context, id, calendar.timeInMillis) {
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_BODY, body)
        putExtra(EXTRA_REPEAT_WEEKLY, true)
        putExtra(EXTRA_WEEK_DAY, day)
        putExtra(EXTRA_WEEK_TIME, time)
        putExtra(EXTRA_TARGET_TAB, targetTab)
        putExtra(EXTRA_TARGET_ID, targetId)
    }
}

/**
 * A one-off reminder [minutes] from now about the dose of [doseTime]; the receiver shows it only
 * while that dose is unconfirmed, and then schedules the next one.
 */
fun scheduleMedicineFollowUpReminder(
    context: Context,
    id: String,
    title: String,
    body: String,
    minutes: Int,
    endAtMillis: Long,
    medicineId: String,
    doseTime: String,
    targetId: String,
) {
    val triggerAt = System.currentTimeMillis() + minutes * 60_000L
    if (endAtMillis > 0L && triggerAt > endAtMillis) return
    setReminderAlarm(context, id, triggerAt) {
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_BODY, body)
        putExtra(EXTRA_REPEAT_TIME, doseTime)
        putExtra(EXTRA_END_AT_MILLIS, endAtMillis)
        putExtra(EXTRA_MEDICINE_ID, medicineId)
        putExtra(EXTRA_MEDICINE_FOLLOW_UP, true)
        putExtra(EXTRA_TARGET_TAB, TARGET_TAB_MEDICINE)
        putExtra(EXTRA_TARGET_ID, targetId)
    }
}

/** One reminder [Appointment.reminderMinutes] before the appointment; none once that moment has passed. */
fun scheduleAppointmentReminder(context: Context, appointment: Appointment, profile: PatientProfile) {
    val at = appointmentMillis(appointment) ?: return
    val triggerAt = at - appointment.reminderMinutes * 60_000L
    if (triggerAt <= System.currentTimeMillis()) return
    val place = if (appointment.place.isBlank()) "" else " في ${appointment.place}"
    setReminderAlarm(context, appointmentReminderId(appointment.id), triggerAt) {
        putExtra(EXTRA_TITLE, "تذكير موعد: ${appointment.title}")
        putExtra(
            EXTRA_BODY,
            "${greeting(profile)}موعد ${appointment.title} يوم ${appointment.date} الساعة ${formatTimeForDisplay(appointment.time)}$place."
        )
        putExtra(EXTRA_TARGET_TAB, TARGET_TAB_APPOINTMENT)
        putExtra(EXTRA_TARGET_ID, appointment.id)
    }
}

fun cancelAppointmentReminder(context: Context, id: String) {
    cancelReminder(context, appointmentReminderId(id))
}

/**
 * One daily alarm per dose: timesPerDay doses from the start date at startTime, intervalHours
 * apart, each repeating until the end of treatmentEndDate. Stopped medicines get none.
 */
fun scheduleMedicineReminders(context: Context, medicine: Medicine, settings: ReminderSettings, profile: PatientProfile) {
    if (medicine.status == "stopped") return
    val endAtMillis = dateValueMillis(medicine.treatmentEndDate)?.let { end ->
        Calendar.getInstance().apply { timeInMillis = end; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis - 1
    } ?: 0L
    val quantity = medicine.quantity.ifBlank { medicine.dose }
    val body = "${greeting(profile)}حان وقت جرعة ${medicine.name}" +
        (if (quantity.isBlank()) "" else " ($quantity)") +
        ". اضغط تم أخذ الجرعة بعد تناول الدواء."
    for (index in 0 until medicine.timesPerDay.coerceIn(1, MAX_DOSES_PER_DAY)) {
        val calendar = Calendar.getInstance()
        dateValueMillis(medicine.treatmentStartDate)?.let { calendar.timeInMillis = it }
        if (!calendar.setTimeOfDay(medicine.startTime.ifBlank { medicine.time })) return
        calendar.add(Calendar.HOUR_OF_DAY, index * medicine.intervalHours)
        calendar.rollIntoFuture(Calendar.DAY_OF_YEAR)
        if (endAtMillis > 0L && calendar.timeInMillis > endAtMillis) continue
        val doseTime = String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        setReminderAlarm(context, medicineDoseId(medicine.id, index), calendar.timeInMillis) {
            putExtra(EXTRA_TITLE, "تذكير الدواء: ${medicine.name}")
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_REPEAT_DAILY, true)
            putExtra(EXTRA_REPEAT_TIME, doseTime)
            putExtra(EXTRA_END_AT_MILLIS, endAtMillis)
            putExtra(EXTRA_MEDICINE_ID, medicine.id)
            putExtra(EXTRA_TARGET_TAB, TARGET_TAB_MEDICINE)
            putExtra(EXTRA_TARGET_ID, medicine.id)
        }
    }
}

/** Cancels every dose alarm a medicine can have and their follow-ups. */
fun cancelMedicineReminders(context: Context, medicineId: String) {
    for (index in 0 until MAX_DOSES_PER_DAY) {
        val id = medicineDoseId(medicineId, index)
        cancelReminder(context, id)
        cancelReminder(context, "$id-follow-up")
    }
}

/** Water reminders through the day (while enabled) and the three meal times, each daily. */
fun scheduleWellnessReminders(context: Context, settings: ReminderSettings, profile: PatientProfile) {
    val name = greeting(profile)
    WATER_TIMES.forEachIndexed { index, time ->
        if (settings.waterEnabled) {
            scheduleDailyReminder(
                context = context,
                id = "water-$index",
                title = "تذكير شرب الماء",
                body = "${name}اشرب كوبًا من الماء الآن، فالترطيب يساعد جسمك على التعافي.",
                time = time,
                targetTab = TARGET_TAB_TODAY,
            )
        } else {
            cancelReminder(context, "water-$index")
        }
    }
    listOf(
        Triple("meal-breakfast", settings.breakfastTime, "الفطور"),
        Triple("meal-lunch", settings.lunchTime, "الغداء"),
        Triple("meal-dinner", settings.dinnerTime, "العشاء"),
    ).forEach { (id, time, meal) ->
        scheduleDailyReminder(
            context = context,
            id = id,
            title = "وقت $meal",
            body = "${name}حان وقت وجبة $meal. لا تنسَ أدويتك المرتبطة بالأكل.",
            time = time,
            targetTab = TARGET_TAB_TODAY,
        )
    }
}

/** Every Friday morning. */
fun scheduleWeeklyPrayerReminder(context: Context) {
    scheduleWeeklyReminder(
        context = context,
        id = WEEKLY_PRAYER_ID,
        title = "جمعة مباركة",
        body = "لا تنسَ الدعاء بالشفاء لكل مريض، والإكثار من الصلاة على النبي ﷺ.",
        day = Calendar.FRIDAY,
        time = "10:00",
        targetTab = TARGET_TAB_TODAY,
    )
}

/** Cancels every alarm this app can have set for [state], e.g. when the data on this phone is deleted. */
fun cancelAllReminders(context: Context, state: CareState) {
    state.appointments.forEach { cancelAppointmentReminder(context, it.id) }
    state.medicines.forEach { cancelMedicineReminders(context, it.id) }
    WATER_TIMES.indices.forEach { cancelReminder(context, "water-$it") }
    listOf("meal-breakfast", "meal-lunch", "meal-dinner", WEEKLY_PRAYER_ID).forEach { cancelReminder(context, it) }
}
