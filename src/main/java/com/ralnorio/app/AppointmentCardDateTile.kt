/*
 * Shows an appointment's date in a DateTimeTile with a calendar icon and the label given here,
 * applying the caller's modifier.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.Appointment

internal class AppointmentCardDateTile(private val appointment: Appointment) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // A date that is blank, including whitespace-only, shows as a dash, so the tile never has
        // an empty value.
        DateTimeTile(
            label = "التاريخ",
            value = appointment.date.ifBlank { "-" },
            icon = Icons.Outlined.CalendarMonth,
            modifier = itemModifier
        )
    }
}
