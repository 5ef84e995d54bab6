/*
 * Builds the appointments tab, where one form that can be shown or hidden both adds and edits
 * appointments, above a list sorted by date and time. The form's fields, the appointment being
 * edited and whether the form shows all live in remembered states created here. The same state
 * objects go to the toggle button, the form and the list, so whatever one of them writes, the
 * others read on the next recomposition. clearAppointmentForm resets all of those states together
 * and closes the form. AppointmentCard draws one appointment and only forwards its edit and delete
 * taps to the caller.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.Appointment

/**
 * Appointments tab: the add button opens the form, the list below shows the soonest appointment
 * first; focusedId (the appointment a reminder named) is highlighted.
 */
@Composable
fun AppointmentsScreen(viewModel: CareViewModel, focusedId: String) {
    val context = LocalContext.current
    // These states use remember, not rememberSaveable, so a half-filled form is lost when this
    // screen leaves the composition.
    val titleState = remember { mutableStateOf("") }
    val placeState = remember { mutableStateOf("") }
    val dateState = remember { mutableStateOf("") }
    val timeState = remember { mutableStateOf("") }
    val reminderMinutesState = remember { mutableStateOf(60) }
    val editingAppointmentState = remember { mutableStateOf<Appointment?>(null) }
    val showAppointmentFormState = remember { mutableStateOf(false) }
    // Appointments without a readable date and time go last.
    val sortedAppointments = viewModel.state.appointments.sortedBy { appointmentMillis(it) ?: Long.MAX_VALUE }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        // The toggle calls clearAppointmentForm only while the form is open, so closing it also
        // discards an unfinished edit and clears the edit target.
        FormToggleButton(showAppointmentFormState, "إضافة موعد") { clearAppointmentForm(titleState, placeState, dateState, timeState, reminderMinutesState, editingAppointmentState, showAppointmentFormState) }
        if (showAppointmentFormState.value) {
            // The title follows editingAppointmentState: null means a new appointment, and
            // otherwise the form is editing that one.
            Section(if (editingAppointmentState.value == null) "موعد جديد" else "تعديل الموعد") {
                AppointmentFormContent(viewModel, context, titleState, placeState, dateState, timeState, reminderMinutesState, editingAppointmentState, showAppointmentFormState)
            }
        }
        // sortedAppointments is rebuilt from the view model's current state on every
        // recomposition. sortedBy is stable, so appointments that fail to parse keep their stored
        // order among themselves, after every readable one.
        Section("المواعيد القادمة") {
            AppointmentListContent(viewModel, sortedAppointments, focusedId, context, editingAppointmentState, showAppointmentFormState, titleState, placeState, dateState, timeState, reminderMinutesState)
        }
    }
}

/** Empties every field of the appointment form, drops the edit target and closes the form. */
internal fun clearAppointmentForm(
    titleState: MutableState<String>,
    placeState: MutableState<String>,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    reminderMinutesState: MutableState<Int>,
    editingAppointmentState: MutableState<Appointment?>,
    showAppointmentFormState: MutableState<Boolean>,
) {
    titleState.value = ""
    placeState.value = ""
    dateState.value = ""
    timeState.value = ""
    // The reminder resets to the default that a fresh Appointment carries, not to a literal, so
    // the form follows any change to that default.
    reminderMinutesState.value = Appointment().reminderMinutes
    editingAppointmentState.value = null
    showAppointmentFormState.value = false
}

/**
 * Draws one appointment. The focused one gets the mint background and a 2dp primary border instead
 * of the plain card with a 1dp line border. Taps on edit and delete only call the given callbacks;
 * nothing here asks for confirmation or changes data.
 */
@Composable
internal fun AppointmentCard(
    appointment: Appointment,
    isFocusedAppointment: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (isFocusedAppointment) CareColors.softMint else CareColors.Card),
        border = BorderStroke(if (isFocusedAppointment) 2.dp else 1.dp, if (isFocusedAppointment) CareColors.primary else CareColors.line),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(appointment.title, color = CareColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A blank place leaves no empty line in the card.
            if (appointment.place.isNotBlank()) {
                Text(appointment.place, color = CareColors.muted, style = MaterialTheme.typography.bodyMedium)
            }
            // Each tile function returns a composable, which is invoked with the slot's modifier,
            // so the tiles sit side by side on wide cards and stack on narrow ones.
            AdaptiveTwoColumnRow(
                first = { AppointmentCardDateTile(appointment)(it) },
                second = { AppointmentCardTimeTile(appointment)(it) },
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onEdit) {
                    Icon(Icons.Outlined.Edit, null, tint = CareColors.primary, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("تعديل", color = CareColors.primary, fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = onDelete) {
                    Icon(Icons.Outlined.Delete, null, tint = CareColors.coral, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("حذف", color = CareColors.coral, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
