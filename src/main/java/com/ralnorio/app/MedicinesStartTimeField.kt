/*
 * Binds a time field for the first dose's start time to a caller-owned MutableState. Each change
 * the field reports is written back, and the next recomposition shows it.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class MedicinesStartTimeField(
    private val startTimeState: MutableState<String>
) {

    @Composable
    fun invoke(itemModifier: Modifier) {
        TimeField(
            "بداية أول جرعة",
            startTimeState.value,
            itemModifier,
            onValueChange = { startTimeState.value = it }
        )
    }
}
