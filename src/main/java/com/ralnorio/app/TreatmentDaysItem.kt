/*
 * Shows a text input for the number of treatment days and writes each filtered edit straight back
 * into the shared treatmentDays state.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class TreatmentDaysItem(private val treatmentDays: MutableState<String>) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // Pasting "12a34" stores "123": the filter gives "1234", then take(3) keeps three.
        TextInput(
            "عدد أيام العلاج",
            treatmentDays.value,
            itemModifier,
            // Only ASCII digits are kept, at most three of them
            onValueChange = { treatmentDays.value = it.filter { c -> c in '0'..'9' }.take(3) }
        )
    }
}
