/*
 * Edits the profile height as text; each keystroke replaces the shared profile state with a copy
 * holding the new heightCm.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class ProfileHeightItem(
    private val profile: MutableState<PatientProfile>
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // The input is stored unparsed, so empty or non-numeric text is kept exactly as typed.
        TextInput(
            label = "الطول بالسم",
            value = profile.value.heightCm,
            modifier = itemModifier,
            onValueChange = { profile.value = profile.value.copy(heightCm = it) },
        )
    }
}
