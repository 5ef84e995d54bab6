/*
 * Confirm button for a date picker dialog. When a date is selected, it formats the selected millis
 * and passes the resulting string to onDateSelected. Either way it closes the dialog by setting
 * openState to false.
 */
package com.ralnorio.app

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateFieldConfirmButton(
    dateState: DatePickerState,
    onDateSelected: (String) -> Unit,
    openState: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            dateState.selectedDateMillis?.let { value -> onDateSelected(formatDatePickerValue(value)) }
            openState.value = false
        },
        content = { Text("\u062A\u0623\u0643\u064A\u062F") },
    )
}
