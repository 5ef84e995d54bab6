package com.ralnorio.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

/**
 * Birth-date field for the profile form; picking a date also recomputes age.
 */
internal class BirthDateItemContent(
    private val profileState: MutableState<PatientProfile>,
) : Function3<Modifier, Composer, Int, Unit> {
    override fun invoke(
        itemModifier: Modifier,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Record whether itemModifier changed when the caller did not already say so.
        if (dirty and 6 == 0) {
            dirty = dirty or if (composer.changed(itemModifier)) 4 else 2
        }
        // Skips only when itemModifier is known to be unchanged. For example, dirty 0x12 skips,
        // but 0x14 (itemModifier changed) gives 0x10 after masking and redraws.
        if (dirty and 0x13 == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1362555862,
                dirty,
                -1,
                "com.ralnorio.app.PatientOnboardingScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3516)",
            )
        }
        val birthDate = profileState.value.birthDate
        composer.startReplaceGroup(-1394496008)
        // The callback is rebuilt only when the profileState holder itself changes.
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
            valueMillis = birthDate,
            modifier = itemModifier,
            onValueChange = onBirthDateChange,
            composer = composer,
            changed = ((dirty shl 6) and 0x380) or 6,
            i2 = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
