/*
 * Lists the appointments as cards in the order the caller gives them, or shows an empty-state
 * card. Emptiness is judged from the view model's own appointment list, not from
 * sortedAppointments. Each card receives edit and delete closures bound to its appointment. Edit
 * fills the shared form state holders owned by the caller, and delete drops the reminder and the
 * stored appointment.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralnorio.app.data.Appointment

@Composable
internal fun ColumnScope.AppointmentListContent(
    viewModel: CareViewModel,
    sortedAppointments: List<Appointment>,
    focusedAppointmentId: String?,
    context: Context,
    editingAppointmentState: MutableState<Appointment?>,
    showAppointmentFormState: MutableState<Boolean>,
    titleState: MutableState<String>,
    placeState: MutableState<String>,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    reminderMinutesState: MutableState<Int>,
) {
    if (viewModel.state.appointments.isEmpty()) {
        EmptyStateCard(
            title = "\u0644\u0627 \u062A\u0648\u062C\u062F \u0645\u0648\u0627\u0639\u064A\u062F \u0645\u0633\u062C\u0644\u0629",
            text = "\u0623\u0636\u0641 \u0645\u0648\u0639\u062F \u0627\u0644\u0637\u0628\u064A\u0628 \u0623\u0648 \u0627\u0644\u0639\u0644\u0627\u062C \u0623\u0648 \u0627\u0644\u0639\u0645\u0644\u064A\u0629 \u0627\u0644\u0642\u0627\u062F\u0645\u0629 \u0644\u062A\u0638\u0647\u0631 \u0647\u0646\u0627.",
        )
    } else {
        for (appointment in sortedAppointments) {
            // When focusedAppointmentId is null, no card is marked as focused.
            val isFocusedAppointment = appointment.id == focusedAppointmentId
            // Loads the appointment into the form for editing.
            val editAppointment = {
                editingAppointmentState.value = appointment
                showAppointmentFormState.value = true
                titleState.value = appointment.title
                placeState.value = appointment.place
                dateState.value = appointment.date
                timeState.value = appointment.time
                reminderMinutesState.value = appointment.reminderMinutes
            }
            // Cancels the reminder by id first, and then asks the view model to delete the
            // appointment.
            val deleteAppointment = {
                cancelAppointmentReminder(context, appointment.id)
                viewModel.deleteAppointment(appointment.id)
            }
            AppointmentCard(
                appointment = appointment,
                isFocusedAppointment = isFocusedAppointment,
                onEdit = editAppointment,
                onDelete = deleteAppointment,
            )
        }
    }
}
