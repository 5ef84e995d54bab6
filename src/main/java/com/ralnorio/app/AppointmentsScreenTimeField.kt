/*
 * Binds a time field to a MutableState string that the caller owns.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AppointmentsScreenTimeField(private val timeState: MutableState<String>) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // Each edit replaces timeState.value; the text is stored as given, and no formatting is
        // applied here.
        TimeField(
            label = "الوقت",
            value = timeState.value,
            modifier = itemModifier
        ) { timeState.value = it }
    }
}
