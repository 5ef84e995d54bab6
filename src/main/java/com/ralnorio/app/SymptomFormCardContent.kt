/*
 * Renders the symptom entry card, where the user names a symptom, picks a severity, adds notes and
 * then saves or cancels. Every input is held in MutableState objects that the caller passes in, so
 * the card only reads and writes state it does not own. Saving goes to CareViewModel: it adds a
 * new log when editingSymptomLog is null, and otherwise it updates the log being edited. After a
 * save, or a cancel in edit mode, clearSymptomForm resets all six shared states. While
 * viewModel.savingAction begins with "symptoms", the save button is disabled and SavingIndicator
 * is shown.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Healing
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralnorio.app.data.SymptomLog

/**
 * symptomToSave and isCustomSymptom are fixed when the card is built, while the MutableState
 * fields are read again at each composition or click. Typing into customSymptom therefore changes
 * what gets saved only if the caller builds a new card with a new symptomToSave.
 */
internal class SymptomFormCardContent(
    private val isCustomSymptom: Boolean,
    private val symptomToSave: String,
    private val viewModel: CareViewModel,
    private val customSymptom: MutableState<String>,
    private val severity: MutableState<String>,
    private val notes: MutableState<String>,
    private val editingSymptomLog: MutableState<SymptomLog?>,
    private val selectedSymptom: MutableState<String>,
    private val showSymptomForm: MutableState<Boolean>,
) {
    /**
     * The scope parameter is received, but the body lays out its own Column and does not use it.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Healing,
                    contentDescription = null,
                    tint = CareColors.primary
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "تفاصيل العرض",
                        color = CareColors.ink,
                        fontWeight = FontWeight.Bold
                    )
                    // When symptomToSave is blank, a prompt is shown here instead of a name.
                    Text(
                        text = if (symptomToSave.isBlank()) {
                            "اكتب اسم العرض غير الموجود في القائمة"
                        } else symptomToSave,
                        color = CareColors.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The manual text field appears only for a custom symptom, and its edits go into
            // customSymptom.
            if (isCustomSymptom) {
                TextInput("اكتب العرض يدويًا", customSymptom.value) {
                    customSymptom.value = it
                }
            }
            Text(
                text = "قوة العرض",
                color = CareColors.ink,
                fontWeight = FontWeight.Bold
            )
            // The four severity chips sit in two rows of two, and weight(1f) gives each chip in a
            // row an equal share of the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // All four chips read and write the one severity state, so setting any chip
                // replaces the earlier choice.
                SeverityChip(
                    "خفيف",
                    severity.value,
                    CareColors.primary,
                    Modifier.weight(1f),
                ) {
                    severity.value = it
                }
                SeverityChip(
                    "متوسط",
                    severity.value,
                    CareColors.gold,
                    Modifier.weight(1f),
                ) {
                    severity.value = it
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SeverityChip(
                    "شديد",
                    severity.value,
                    CareColors.coral,
                    Modifier.weight(1f),
                ) {
                    severity.value = it
                }
                // This chip uses a literal colour, while the other three take theirs from
                // CareColors.
                SeverityChip(
                    "طارئ",
                    severity.value,
                    Color(0xFF9D2D25),
                    Modifier.weight(1f),
                ) {
                    severity.value = it
                }
            }
            TextInput("ملاحظات عامة", notes.value, null, 3) { notes.value = it }
            // Adds a new log, or updates the one being edited, then resets the form
            val onClick = remember(viewModel, symptomToSave) {
                {
                    // Reading editingSymptomLog once means the choice between add and update and
                    // the copied log both come from the same value.
                    val editing = editingSymptomLog.value
                    if (editing == null) {
                        viewModel.addSymptoms(
                            symptoms = listOf(symptomToSave),
                            severity = severity.value,
                            notes = notes.value,
                        )
                    } else {
                        // copy replaces only symptoms, severity and notes, and keeps every other
                        // field of the edited log.
                        viewModel.updateSymptoms(
                            editing.copy(
                                symptoms = listOf(symptomToSave),
                                severity = severity.value,
                                notes = notes.value,
                            )
                        )
                    }
                    // The form is cleared right after the view model call, whichever branch ran,
                    // without waiting for any save result.
                    clearSymptomForm(
                        selectedSymptom,
                        customSymptom,
                        severity,
                        notes,
                        editingSymptomLog,
                        showSymptomForm
                    )
                }
            }
            // The button needs a non-blank symptom and no symptom save in progress. For example, a
            // savingAction such as "symptoms-update" disables it, and an empty savingAction does
            // not.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CareDimens.buttonHeight),
                enabled = symptomToSave.isNotBlank()
                        && !viewModel.savingAction.startsWith("symptoms"),
                shape = CareDimens.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
                content = { SymptomsSubmitLabel(viewModel, editingSymptomLog)(this) }
            )
            // The cancel button exists only in edit mode, and it resets the form without calling
            // the view model.
            if (editingSymptomLog.value != null) {
                OutlinedButton(
                    onClick = {
                        clearSymptomForm(
                            selectedSymptom,
                            customSymptom,
                            severity,
                            notes,
                            editingSymptomLog,
                            showSymptomForm
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(CareDimens.compactButtonHeight),
                    shape = CareDimens.buttonShape,
                    border = BorderStroke(1.dp, CareColors.line),
                    content = { Text("إلغاء التعديل") }
                )
            }
            // This uses the same prefix test as the button's enabled flag, so the indicator shows
            // exactly while saving is disabled.
            SavingIndicator(viewModel.savingAction.startsWith("symptoms"))
        }
    }
}
