/*
 * Reschedules every reminder from a state snapshot and settings captured at construction. Later
 * changes to the state are not seen. After a short delay it ensures the channel exists, then
 * schedules appointments, medicines, wellness and the weekly prayer reminder.
 */
package com.ralnorio.app

import android.content.Context
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.ReminderSettings
import kotlinx.coroutines.delay

internal class ScheduleAllRemindersCoroutine(
    private val appContext: Context,
    private val snapshot: CareState,
    private val settings: ReminderSettings
) {
    suspend operator fun invoke() {
        delay(250)
        // The channel is created before any reminder is scheduled.
        ensureReminderChannel(appContext)
        snapshot.appointments.forEach { scheduleAppointmentReminder(appContext, it, snapshot.profile) }
        snapshot.medicines.forEach { medicine ->
            cancelMedicineReminders(appContext, medicine.id)
            scheduleMedicineReminders(appContext, medicine, settings, snapshot.profile)
        }
        scheduleWellnessReminders(appContext, settings, snapshot.profile)
        scheduleWeeklyPrayerReminder(appContext)
    }
}
