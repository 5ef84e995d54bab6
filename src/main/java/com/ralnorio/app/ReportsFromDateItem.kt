/*
 * Shows a DateField bound to fromDate and writes every picked value straight back into that state,
 * so the caller sees the change.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ReportsFromDateItem(
    itemModifier: Modifier,
    fromDate: MutableState<String>
) {
    DateField(
        "من تاريخ",
        fromDate.value,
        itemModifier
    ) {
        fromDate.value = it
    }
}
