/*
 * Edits the profile weight as text; each keystroke replaces the shared profile state with a copy
 * holding the new weightKg.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class ProfileWeightItem(
    private val profile: MutableState<PatientProfile>
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // Text goes into weightKg unparsed, so an empty field stores an empty string.
        TextInput(
            label = "الوزن بالكيلو",
            value = profile.value.weightKg,
            modifier = itemModifier,
            onValueChange = { profile.value = profile.value.copy(weightKg = it) },
        )
    }
}
