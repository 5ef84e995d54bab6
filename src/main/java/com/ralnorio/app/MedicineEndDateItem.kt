/*
 * Shows the treatment end date in a date-time tile with a calendar icon. The string is displayed
 * as given, without formatting, and the caller's modifier is passed through to the tile.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MedicineEndDateItem(
    private val endDate: String
) {

    @Composable
    fun invoke(itemModifier: Modifier) {
        DateTimeTile("نهاية العلاج", endDate, Icons.Outlined.CalendarMonth, itemModifier)
    }
}
