/*
 * Binds a date field to the shared profile state; each picked date writes one new profile copy,
 * which recomposes every reader of that state.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

/** Birth date picker of the profile form; picking a date also recomputes the age. */
internal class ProfileBirthDateItem(
    private val profile: MutableState<PatientProfile>
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // Age and birth date are set in a single assignment, so no recomposition sees one updated
        // without the other.
        DateField(
            "تاريخ الميلاد",
            profile.value.birthDate,
            itemModifier,
            { picked ->
                profile.value = profile.value.copy(
                    age = calculateAgeFromBirthDate(picked),
                    birthDate = picked,
                )
            },
        )
    }
}
