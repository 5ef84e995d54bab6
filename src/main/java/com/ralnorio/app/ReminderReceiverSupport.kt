/*
 * Defines the intent keys, tab names and channel id that the receiver, its schedulers and
 * MainActivity exchange, plus helpers for dose follow-ups. scheduleDoseFollowUp names a follow-up
 * and hands it to the scheduler. medicineDoseWasTaken uses mostRecentDoseMillis to decide whether
 * a follow-up is still needed. ensureReminderChannel creates the channel that notifications are
 * posted on.
 */
package com.ralnorio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.ralnorio.app.data.Medicine
import java.util.Calendar

/**
 * Keys are matched by exact string, so renaming a value breaks pending intents already created
 * with the old key.
 */
internal const val EXTRA_TITLE = "extra_title"

internal const val EXTRA_BODY = "extra_body"

internal const val EXTRA_ID = "extra_id"

internal const val EXTRA_REPEAT_DAILY = "extra_repeat_daily"

internal const val EXTRA_REPEAT_TIME = "extra_repeat_time"

internal const val EXTRA_REPEAT_WEEKLY = "extra_repeat_weekly"

internal const val EXTRA_WEEK_DAY = "extra_week_day"

internal const val EXTRA_WEEK_TIME = "extra_week_time"

internal const val EXTRA_END_AT_MILLIS = "extra_end_at_millis"

internal const val EXTRA_MEDICINE_ID = "extra_medicine_id"

internal const val EXTRA_MEDICINE_FOLLOW_UP = "extra_medicine_follow_up"

internal const val EXTRA_TARGET_TAB = "extra_target_tab"

internal const val EXTRA_TARGET_ID = "extra_target_id"

internal const val TARGET_TAB_TODAY = "today"

internal const val TARGET_TAB_APPOINTMENT = "appointment"

internal const val TARGET_TAB_MEDICINE = "medicine"

internal const val TARGET_TAB_SETTINGS = "settings"

internal const val REMINDER_CHANNEL_ID = "rihlat_shifa_reminders"

internal fun scheduleDoseFollowUp(
    context: Context,
    id: String,
    title: String,
    medicineId: String,
    doseTime: String,
    endAtMillis: Long,
    minutes: Int,
) {
    // The suffix is added only once: "r1" becomes "r1-follow-up", and a follow-up passing that id
    // keeps it, so every follow-up of a dose shares one id.
    val followUpId = if (id.endsWith("-follow-up")) id else "$id-follow-up"
    scheduleMedicineFollowUpReminder(
        context = context,
        id = followUpId,
        title = title.ifBlank { "متابعة جرعة الدواء" },
        body = "لم يتم تأكيد أخذ الجرعة بعد. افتح التطبيق واضغط تم أخذ الجرعة عند تناول الدواء.",
        minutes = minutes,
        endAtMillis = endAtMillis,
        medicineId = medicineId,
        doseTime = doseTime,
        targetId = medicineId,
    )
}

// A dose counts as taken if it was recorded at most five minutes before its latest scheduled time.
internal fun medicineDoseWasTaken(
    medicine: Medicine,
    doseTime: String,
): Boolean {
    val doseScheduledAt = mostRecentDoseMillis(doseTime) ?: return false
    // Example: for 08:00, a taken entry created at 07:56 counts and one at 07:54 does not; any
    // taken entry created later also counts.
    val gracePeriod = 5 * 60_000L
    return medicine.doseHistory.any { dose ->
        dose.status == "taken" && dose.createdAt >= doseScheduledAt - gracePeriod
    }
}

// Latest past occurrence of an "HH:mm" time, or null if the time is invalid.
private fun mostRecentDoseMillis(time: String): Long? {
    val parts = time.split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull()
    val minute = parts.getOrNull(1)?.toIntOrNull()
    // Extra parts, such as the seconds in "08:30:00", are ignored.
    if (hour == null || minute == null || hour !in 0..23 || minute !in 0..59) return null
    val now = System.currentTimeMillis()
    val calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // Example: at 07:00 the time 08:00 resolves to yesterday 08:00, while a time equal to the
    // current minute stays today.
    if (calendar.timeInMillis > now) {
        calendar.add(Calendar.DAY_OF_YEAR, -1)
    }
    return calendar.timeInMillis
}

fun ensureReminderChannel(context: Context) {
    val channel = NotificationChannel(
        REMINDER_CHANNEL_ID,
        "تذكيرات رحلة شفاء",
        NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "تذكيرات المواعيد الطبية والجرعات"
    }
    // This call does not change the importance of an existing channel, so IMPORTANCE_HIGH only
    // applies when the channel is first created.
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
}
