/*
 * Binds a date field to a MutableState string that the caller owns.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AppointmentsScreenDateField(private val dateState: MutableState<String>) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // Each edit replaces dateState.value, so the caller's state stays the only source for the
        // field's text.
        DateField(
            label = "التاريخ",
            value = dateState.value,
            modifier = itemModifier
        ) { dateState.value = it }
    }
}
