package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

/** Read-only age line; shows a hint until a birth date has been chosen. */
internal class ProfileAgeItem(
    private val profile: MutableState<PatientProfile>
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // This line offers no input; while age is blank, the hint text is shown in its place.
        InfoLine(
            "العمر",
            profile.value.age.ifBlank { "يُحسب بعد اختيار تاريخ الميلاد" },
            itemModifier,
        )
    }
}
