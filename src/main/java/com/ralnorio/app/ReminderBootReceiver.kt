/*
 * Re-creates the app's scheduled reminders after the device boots, the app is updated, or the
 * clock or time zone changes. It reads the saved reminder settings and care state from
 * LocalCareStore. It then schedules reminders for each appointment and each medicine, followed by
 * wellness and weekly prayer reminders.
 */
package com.ralnorio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralnorio.app.data.LocalCareStore

class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action returns early, and so does any action other than the four checked below.
        val action = intent.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != Intent.ACTION_TIME_CHANGED &&
            action != Intent.ACTION_TIMEZONE_CHANGED
        ) return

        // All store reads and scheduling calls use the application context rather than the
        // receiver's context.
        val store = LocalCareStore(context.applicationContext)
        val reminders = store.loadReminderSettings()
        val state = store.loadState()
        state.appointments.forEach { appointment ->
            scheduleAppointmentReminder(context.applicationContext, appointment, state.profile)
        }
        state.medicines.forEach { medicine ->
            scheduleMedicineReminders(context.applicationContext, medicine, reminders, state.profile)
        }
        scheduleWellnessReminders(context.applicationContext, reminders, state.profile)
        scheduleWeeklyPrayerReminder(context.applicationContext)
    }
}
