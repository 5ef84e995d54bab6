/*
 * Lays out the editable fields and action buttons of a report edit dialog inside the caller's
 * column. Each of the four inputs reads from and writes to its own MutableState owned by the
 * caller, so edits survive recomposition and are read back when saving. The save button stays
 * disabled while a save is running or while the title, category or date is blank. Pressing it
 * hands onSave a copy of the original report carrying the edited values, and while isSaving is
 * true its label turns into a spinner with progress text.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralnorio.app.data.ReportImage

@Composable
internal fun ColumnScope.EditReportDialogFields(
    report: ReportImage,
    categories: List<String>,
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    reportDateState: MutableState<String>,
    notesState: MutableState<String>,
    isSaving: Boolean,
    onSave: (ReportImage) -> Unit,
    onDismiss: () -> Unit
) {
    TextInput("اسم التقرير", titleState.value, onValueChange = { titleState.value = it })
    ReportCategoryDropdown(
        categories = categories,
        value = categoryState.value,
        label = "تصنيف التقرير",
        onValueChange = { categoryState.value = it }
    )
    DateField("تاريخ التقرير", reportDateState.value, onValueChange = { reportDateState.value = it })
    TextInput("ملاحظات", notesState.value, minLines = 2, onValueChange = { notesState.value = it })

    // Blank means empty or whitespace only, so a title of "   " disables saving just like an empty
    // one, while notes may stay empty. Including isSaving keeps the button disabled during a save,
    // so further taps do not reach onSave.
    val canSave = !isSaving &&
        titleState.value.isNotBlank() &&
        categoryState.value.isNotBlank() &&
        reportDateState.value.isNotBlank()

    // copy keeps every other field of the report, such as createdAt, unchanged. If a value is
    // blank, the title falls back to a fixed default and the date falls back to the report's
    // creation date formatted by formatDateValue.
    Button(
        onClick = {
            onSave(
                report.copy(
                    title = titleState.value.ifBlank { "تقرير طبي" },
                    category = categoryState.value,
                    reportDate = reportDateState.value.ifBlank { report.createdAt.formatDateValue() },
                    notes = notesState.value
                )
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(CareDimens.buttonHeight),
        enabled = canSave,
        shape = CareDimens.buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = CareColors.primary
        )
    ) { EditReportDialogSaveLabel(isSaving) }
    OutlinedButton(
        onClick = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .height(CareDimens.compactButtonHeight),
        shape = CareDimens.buttonShape,
        border = BorderStroke(1.dp, CareColors.line)
    ) { EditReportDialogDismissLabel() }
}

@Composable
private fun EditReportDialogSaveLabel(isSaving: Boolean) {
    if (isSaving) {
        EditReportDialogSaveProgress()
    } else {
        Text("حفظ التعديلات")
    }
}

@Composable
private fun EditReportDialogSaveProgress() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
        Text("جار الحفظ...")
    }
}

@Composable
private fun EditReportDialogDismissLabel() {
    Text("إلغاء", color = CareColors.muted)
}
