/*
 * Renders the appointment entry form as part of a column, reading and writing caller-owned
 * MutableState holders for every field, so the form values outlive this composable's
 * recompositions. The save button builds an Appointment from those holders and resets the reminder
 * for its id. It then adds or updates the appointment through the view model, depending on whether
 * an appointment is being edited, and clears the form. The save button, the cancel-edit button and
 * the saving indicator all depend on the same editing holder and savingAction prefix.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.Appointment
import java.util.UUID

@Composable
internal fun ColumnScope.AppointmentFormContent(
    viewModel: CareViewModel,
    context: Context,
    titleState: MutableState<String>,
    placeState: MutableState<String>,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    reminderMinutesState: MutableState<Int>,
    editingAppointmentState: MutableState<Appointment?>,
    showAppointmentFormState: MutableState<Boolean>,
) {
    TextInput(
        label = "\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0648\u0639\u062F",
        value = titleState.value,
        onValueChange = { value -> titleState.value = value },
    )
    TextInput(
        label = "\u0627\u0644\u0637\u0628\u064A\u0628 \u0623\u0648 \u0627\u0644\u0645\u0633\u062A\u0634\u0641\u0649",
        value = placeState.value,
        onValueChange = { value -> placeState.value = value },
    )
    // The date and time field helpers are built from their state holders and then invoked with the
    // row's lambda argument, so each field writes straight into dateState or timeState.
    AdaptiveTwoColumnRow(
        first = { AppointmentsScreenDateField(dateState)(it) },
        second = { AppointmentsScreenTimeField(timeState)(it) },
    )
    Text(
        text = "\u062A\u0630\u0643\u064A\u0631 \u0642\u0628\u0644 \u0627\u0644\u0645\u0648\u0639\u062F",
        color = CareColors.ink,
        fontWeight = FontWeight.Bold,
    )
    ReminderOptions(
        selectedMinutes = reminderMinutesState.value,
        onSelectedMinutesChange = { minutes -> reminderMinutesState.value = minutes },
    )
    // The place field is optional. Title, date and time must be non-blank, and the button stays
    // disabled while any savingAction beginning with "appointment" is running, which prevents a
    // second submit during a save.
    val isInputValid = titleState.value.isNotBlank() && dateState.value.isNotBlank() && timeState.value.isNotBlank() && !viewModel.savingAction.startsWith("appointment")
    // The click reuses the edited appointment's id or draws a fresh UUID, and the type is always
    // the same fixed string. Cancelling by id before scheduling clears any reminder already
    // registered under a reused id, so an edited appointment ends with only the new reminder time.
    // Add versus update is chosen from the editing holder read at click time. The form is then
    // cleared, which also resets the editing and visibility flags.
    Button(
        modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
        enabled = isInputValid,
        shape = CareDimens.buttonShape,
        colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
        onClick = {
        val editingAppointment = editingAppointmentState.value
        // Editing keeps the existing id so the stored appointment is replaced.
        val appointmentId = editingAppointment?.id ?: UUID.randomUUID().toString()
        val appointment = Appointment(id = appointmentId, title = titleState.value, place = placeState.value, date = dateState.value, time = timeState.value, type = "\u0632\u064A\u0627\u0631\u0629 \u0637\u0628\u064A\u0629", reminderMinutes = reminderMinutesState.value)
        cancelAppointmentReminder(context, appointment.id)
        scheduleAppointmentReminder(context, appointment, viewModel.state.profile)
        if (editingAppointment == null) viewModel.addAppointment(appointment) else viewModel.updateAppointment(appointment)
        clearAppointmentForm(titleState, placeState, dateState, timeState, reminderMinutesState, editingAppointmentState, showAppointmentFormState)
    }, content = { with(AppointmentsScreenSaveButton(viewModel, editingAppointmentState)) { invoke() } })
    // This button shows only while editing. It runs the same clear helper as a save but leaves
    // stored data and reminders untouched.
    if (editingAppointmentState.value != null) {
        OutlinedButton(
            onClick = { clearAppointmentForm(titleState, placeState, dateState, timeState, reminderMinutesState, editingAppointmentState, showAppointmentFormState) },
            modifier = Modifier.fillMaxWidth().height(CareDimens.compactButtonHeight),
            shape = CareDimens.buttonShape,
            border = BorderStroke(1.dp, CareColors.line),
            content = { Text("\u0625\u0644\u063A\u0627\u0621 \u0627\u0644\u062A\u0639\u062F\u064A\u0644") },
        )
    }
    // The indicator uses the same savingAction prefix that disables the save button, so the two
    // stay in step.
    SavingIndicator(viewModel.savingAction.startsWith("appointment"))
}
