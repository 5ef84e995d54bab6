/*
 * Works like the from-date item but for toDate: a DateField that writes every edit back into that
 * state.
 */
package com.ralnorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ReportsToDateItem(
    itemModifier: Modifier,
    toDate: MutableState<String>
) {
    DateField(
        "إلى تاريخ",
        toDate.value,
        itemModifier
    ) { toDate.value = it }
}
