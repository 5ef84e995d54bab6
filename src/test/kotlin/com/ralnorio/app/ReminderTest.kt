/*
 * Calls ReminderReceiver and ReminderBootReceiver directly with hand-built intents and inspects
 * the shadow NotificationManager and AlarmManager. The receivers consult the state saved through
 * LocalCareStore, so each test stores the state it needs before delivering an alarm. Notification
 * permission is granted before every test and denied only where that case is checked.
 */
package com.ralnorio.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.ReminderSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access re-reads the alarms currently scheduled.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Two doses a day, 12 hours apart, from 08:00, giving dose times of 08:00 and 20:00.
     */
    private val pill = Medicine(id = "m1", name = "باراسيتامول", startTime = "08:00", timesPerDay = 2, intervalHours = 12)

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun store(state: CareState) = LocalCareStore(app).saveState(state)

    /**
     * Puts each pair into the intent by its runtime type. Values that are not a String, Boolean or
     * Long are left out.
     */
    private fun receive(vararg extras: Pair<String, Any>) = ReminderReceiver().onReceive(app, Intent().apply {
        extras.forEach { (key, value) ->
            when (value) {
                is String -> putExtra(key, value)
                is Boolean -> putExtra(key, value)
                is Long -> putExtra(key, value)
            }
        }
    })

    /**
     * The daily alarm for m1's first dose at 08:00. Pairs in more are added afterwards, so a
     * repeated key such as EXTRA_ID overrides the default.
     */
    private fun dose(vararg more: Pair<String, Any>) = receive(
        EXTRA_ID to "medicine-m1-0", EXTRA_TITLE to "تذكير الدواء", EXTRA_MEDICINE_ID to "m1",
        EXTRA_REPEAT_DAILY to true, EXTRA_REPEAT_TIME to "08:00", *more
    )

    @Test
    fun doseAlarmNotifiesAndSchedulesFollowUpAndNextDay() {
        store(CareState(medicines = listOf(pill)))
        dose()
        assertEquals("تذكير الدواء", shadowOf(notifications.single()).contentTitle)
        val now = System.currentTimeMillis()
        // Splits the alarms by the follow-up flag, read as false when it is absent.
        val byFollowUp = alarms.groupBy { shadowOf(it.operation).savedIntent.getBooleanExtra(EXTRA_MEDICINE_FOLLOW_UP, false) }
        val followUp = byFollowUp.getValue(true).single()
        // The follow-up lands about fifteen minutes after now; the window from 14 to 16 minutes
        // allows for time spent in the test.
        assertTrue(followUp.triggerAtTime in now + 14 * 60_000..now + 16 * 60_000)
        val next = byFollowUp.getValue(false).single()
        // The next daily alarm lands within the coming 24 hours and keeps the 08:00 repeat time.
        assertTrue(next.triggerAtTime in now..now + 86_400_000)
        assertEquals("08:00", shadowOf(next.operation).savedIntent.getStringExtra(EXTRA_REPEAT_TIME))
    }

    @Test
    fun bootRebuildsAlarmsFromStoredState() {
        val appointment = Appointment(id = "a1", title = "مراجعة", date = formatDateValue(System.currentTimeMillis() + 3 * 86_400_000L), time = "10:00")
        store(CareState(medicines = listOf(pill), appointments = listOf(appointment)))
        ReminderBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // 1 appointment + 2 doses + 5 water + 3 meals + 1 weekly prayer.
        assertEquals(12, alarms.size)
        // The appointment alarm fires 3 600 000 ms, one hour, before appointmentMillis.
        assertTrue(alarms.any { it.triggerAtTime == appointmentMillis(appointment)!! - 3_600_000L })

        cancelAllReminders(app, LocalCareStore(app).loadState())
        // cancelAllReminders removes every alarm the boot receiver made, not only those for
        // medicines and appointments.
        assertEquals(0, alarms.size)
    }

    @Test
    fun skipsDeletedPastStoppedExpiredAndUnpermitted() {
        val past = Appointment(id = "old", title = "موعد", date = "2020-01-01", time = "10:00")
        // A stopped medicine and an appointment in 2020.
        store(CareState(medicines = listOf(pill.copy(id = "s1", status = "stopped")), appointments = listOf(past)))
        // An appointment id that is not in the store at all.
        receive(EXTRA_TARGET_TAB to TARGET_TAB_APPOINTMENT, EXTRA_TARGET_ID to "deleted")
        receive(EXTRA_TARGET_TAB to TARGET_TAB_APPOINTMENT, EXTRA_TARGET_ID to "old")
        receive(EXTRA_MEDICINE_ID to "s1", EXTRA_REPEAT_DAILY to true, EXTRA_REPEAT_TIME to "08:00")
        scheduleAppointmentReminder(app, past, PatientProfile())
        // Scheduling calls for the past appointment and the stopped medicine must also register
        // nothing.
        scheduleMedicineReminders(app, pill.copy(status = "stopped"), ReminderSettings(), PatientProfile())
        store(CareState(medicines = listOf(pill)))
        // An end time 1 ms in the past makes this dose alarm expired.
        dose(EXTRA_END_AT_MILLIS to System.currentTimeMillis() - 1)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With permission denied, this delivery must produce no notification and, per the final
        // check, no alarm either.
        dose()
        assertEquals(0, notifications.size)
        assertEquals(0, alarms.size)
    }

    @Test
    fun followUpRepeatsUntilDoseIsTaken() {
        store(CareState(medicines = listOf(pill)))
        // The follow-up form of the dose alarm: a suffixed id, the follow-up flag on, and no daily
        // repeat. While the dose is untaken, it notifies once and schedules one more follow-up.
        dose(EXTRA_ID to "medicine-m1-0-follow-up", EXTRA_MEDICINE_FOLLOW_UP to true, EXTRA_REPEAT_DAILY to false)
        assertEquals(1, notifications.size)
        assertEquals(1, alarms.size)

        // Stores a taken record and clears the existing alarms, so the counts below show only what
        // this delivery does.
        store(CareState(medicines = listOf(pill.withDoseRecord("taken"))))
        cancelMedicineReminders(app, "m1")
        dose(EXTRA_ID to "medicine-m1-0-follow-up", EXTRA_MEDICINE_FOLLOW_UP to true, EXTRA_REPEAT_DAILY to false)
        // The notification count stays at one, so no new notification was posted once the dose was
        // taken.
        assertEquals(1, notifications.size)
        assertEquals(0, alarms.size)
    }
}
