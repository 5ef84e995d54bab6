/*
 * Shows an appointment's time in a DateTimeTile with a clock icon, after formatting it for
 * display.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.Appointment

internal class AppointmentCardTimeTile(private val appointment: Appointment) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // The dash fallback applies to the output of formatTimeForDisplay, so a time that formats
        // to blank also shows as a dash.
        DateTimeTile(
            label = "الوقت",
            value = formatTimeForDisplay(appointment.time).ifBlank { "-" },
            icon = Icons.Outlined.Schedule,
            modifier = itemModifier
        )
    }
}
