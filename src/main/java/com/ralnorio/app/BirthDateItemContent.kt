/*
 * Shows the birth-date field and writes each picked date back into the shared profile state, along
 * with an age recomputed from that date. The change handler is kept in composition, so the field
 * gets the same lambda across recompositions until profileState is a different object.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class BirthDateItemContent(
    private val profileState: MutableState<PatientProfile>,
) {
    @Composable
    operator fun invoke(
        itemModifier: Modifier,
    ) {
        val composer = currentComposer
        // Reading the state value during composition subscribes this item, so a new birth date
        // recomposes it.
        val birthDate = profileState.value.birthDate
        composer.startReplaceGroup(-1394496008)
        // The stored handler is reused unless changed() sees a different profileState or nothing
        // is stored yet (Composer.Empty on first composition), in which case a new lambda is built
        // and stored.
        val profileChanged = composer.changed(profileState)
        val profileRemembered = composer.rememberedValue()
        val onBirthDateChange: (String) -> Unit =
            if (profileChanged || profileRemembered === Composer.Companion.Empty) {
                { selectedDate: String ->
                    profileState.value = profileState.value.copy(
                        birthDate = selectedDate,
                        age = calculateAgeFromBirthDate(selectedDate),
                    )
                }.also { composer.updateRememberedValue(it) }
            } else {
                profileRemembered as (String) -> Unit
            }
        composer.endReplaceGroup()
        DateField(
            label = "تاريخ الميلاد",
            value = birthDate,
            modifier = itemModifier,
            onValueChange = onBirthDateChange,
        )
    }
}
