/*
 * Handles a fired reminder broadcast by reading the reminder's extras and dropping it if it has
 * expired or its appointment or medicine no longer applies. Otherwise it posts a notification that
 * opens MainActivity on a target tab and item. It then hands any repeats the extras ask for to the
 * scheduling helpers: a dose follow-up, the next daily time or the next weekly slot. Only the
 * calls at the end re-arm anything, so every early return also skips them. Stored state is loaded
 * fresh from LocalCareStore on each broadcast.
 */
package com.ralnorio.app

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ralnorio.app.data.LocalCareStore
import java.util.Calendar

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "تذكير موعد" }
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty().ifBlank { "لديك موعد قريب." }
        // The id's hashCode is both the notification id and the PendingIntent request code, so
        // reminders sharing an id replace each other. A missing id falls back to the current time,
        // which gives a one-off slot.
        val id = intent.getStringExtra(EXTRA_ID).orEmpty().ifBlank { System.currentTimeMillis().toString() }
        val repeatDaily = intent.getBooleanExtra(EXTRA_REPEAT_DAILY, false)
        val repeatTime = intent.getStringExtra(EXTRA_REPEAT_TIME).orEmpty()
        val repeatWeekly = intent.getBooleanExtra(EXTRA_REPEAT_WEEKLY, false)
        val weekDay = intent.getIntExtra(EXTRA_WEEK_DAY, Calendar.FRIDAY)
        val weekTime = intent.getStringExtra(EXTRA_WEEK_TIME).orEmpty()
        // Zero means no end, because the expiry check below only applies when this is positive.
        val endAtMillis = intent.getLongExtra(EXTRA_END_AT_MILLIS, 0L)
        val medicineId = intent.getStringExtra(EXTRA_MEDICINE_ID).orEmpty()
        val isMedicineFollowUp = intent.getBooleanExtra(EXTRA_MEDICINE_FOLLOW_UP, false)
        val explicitTargetTab = intent.getStringExtra(EXTRA_TARGET_TAB).orEmpty()
        // Without an explicit tab, guess it from the medicine id or the title.
        val targetTab = explicitTargetTab.ifBlank {
            when {
                medicineId.isNotBlank() -> TARGET_TAB_MEDICINE
                title.contains("موعد") -> TARGET_TAB_APPOINTMENT
                else -> TARGET_TAB_TODAY
            }
        }
        // Example: a medicine reminder with medicineId "m1" and no explicit target id opens item
        // "m1"; any other tab falls back to the reminder id.
        val targetId = intent.getStringExtra(EXTRA_TARGET_ID).orEmpty().ifBlank {
            if (targetTab == TARGET_TAB_MEDICINE) medicineId else id
        }

        if (endAtMillis > 0L && System.currentTimeMillis() > endAtMillis) return

        val store = LocalCareStore(context.applicationContext)
        val state = store.loadState()
        val settings = store.loadReminderSettings()
        // Skip reminders for appointments that were deleted or are already over.
        if (targetTab == TARGET_TAB_APPOINTMENT && targetId.isNotBlank()) {
            val appointment = state.appointments.firstOrNull { it.id == targetId }
            // An appointment whose time cannot be computed counts as 0, so it is treated as past
            // and skipped too.
            if (appointment == null || ((appointmentMillis(appointment) ?: 0L) < System.currentTimeMillis())) return
        }

        val medicine = if (medicineId.isNotBlank()) state.medicines.firstOrNull { it.id == medicineId } else null
        // A stopped or deleted medicine silences the reminder, and returning here also skips all
        // rescheduling below.
        if (medicineId.isNotBlank() && (medicine == null || medicine.status == "stopped")) return
        // A follow-up is dropped once a taken dose is recorded for the latest occurrence of its
        // dose time.
        if (isMedicineFollowUp && (medicine == null || medicineDoseWasTaken(medicine, repeatTime))) return

        // Only the exact setting value "normal" lowers priority; any other value gives high
        // priority.
        val priority = if (settings.importance == "normal") NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH

        // The channel has to exist before posting on its id, and calling this again for an
        // existing id keeps that channel.
        ensureReminderChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // Without the runtime notification permission the receiver returns here, before any of
            // the rescheduling at the end.
            if (!granted) return
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TARGET_TAB, targetTab)
            putExtra(EXTRA_TARGET_ID, targetId)
        }
        // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code carry
        // this reminder's latest tab and id extras. FLAG_IMMUTABLE stops other apps from filling
        // in or changing them.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.rihlat_shifa_logo_circle)

        val notification = NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setLargeIcon(logoBitmap)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setColor(CareColors.Ribbon.toArgb())
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(priority)
            .build()

        NotificationManagerCompat.from(context).notify(id.hashCode(), notification)

        // A primary dose reminder starts the follow-up chain; follow-ups themselves are handled by
        // the next check instead.
        if (medicineId.isNotBlank() && !isMedicineFollowUp && settings.medicineFollowUpEnabled) {
            scheduleDoseFollowUp(
                context = context,
                id = id,
                title = title,
                medicineId = medicineId,
                doseTime = repeatTime,
                endAtMillis = endAtMillis,
                minutes = settings.medicineFollowUpMinutes
            )
        }

        // A follow-up re-arms itself every settings.medicineFollowUpMinutes until a taken dose is
        // recorded, the medicine is stopped or deleted, or the end time passes, because each of
        // those makes an earlier check return.
        if (isMedicineFollowUp && medicine != null && !medicineDoseWasTaken(medicine, repeatTime)) {
            scheduleDoseFollowUp(
                context = context,
                id = id,
                title = title,
                medicineId = medicineId,
                doseTime = repeatTime,
                endAtMillis = endAtMillis,
                minutes = settings.medicineFollowUpMinutes
            )
        }

        if (repeatDaily && repeatTime.isNotBlank()) {
            scheduleDailyReminder(
                context = context,
                id = id,
                title = title,
                body = body,
                time = repeatTime,
                endAtMillis = endAtMillis,
                medicineId = medicineId,
                isMedicineFollowUp = isMedicineFollowUp,
                targetTab = targetTab,
                targetId = targetId
            )
        }

        // Unlike the daily path, the weekly reschedule passes no end time or medicine fields.
        if (repeatWeekly && weekTime.isNotBlank()) {
            scheduleWeeklyReminder(
                context = context,
                id = id,
                title = title,
                body = body,
                day = weekDay,
                time = weekTime,
                targetTab = targetTab,
                targetId = targetId
            )
        }
    }
}
