/*
 * Shows the next dose time in a date-time tile with a clock icon, formatted by
 * formatTimeForDisplay. When that yields a blank string, the tile shows "--:--" instead.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MedicineNextDoseItem(
    private val nextDose: String
) {

    @Composable
    fun invoke(itemModifier: Modifier) {
        DateTimeTile("الجرعة التالية", nextDose.formatTimeForDisplay().ifBlank { "--:--" }, Icons.Outlined.Schedule, itemModifier)
    }
}
