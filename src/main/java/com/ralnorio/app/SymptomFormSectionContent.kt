/*
 * Renders the symptom entry section: a dropdown of the known symptoms with a custom option at the
 * end, then either a prompt card when nothing is selected or a bordered card holding the form
 * fields. The caller owns all state as MutableState holders. The dropdown writes to those holders
 * and the form card reads and writes them, and the list's edit action fills the same holders.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.SymptomLog

@Composable
internal fun ColumnScope.SymptomFormSectionContent(
    allSymptoms: List<String>,
    customSymptomOption: String,
    selectedSymptomState: MutableState<String>,
    customSymptomState: MutableState<String>,
    isCustomSymptom: Boolean,
    symptomToSave: String,
    viewModel: CareViewModel,
    severityState: MutableState<String>,
    notesState: MutableState<String>,
    editingSymptomLogState: MutableState<SymptomLog?>,
    showSymptomFormState: MutableState<Boolean>,
) {
    // The custom option is appended last, so there are always allSymptoms.size + 1 entries; with
    // three known symptoms the custom option sits at index 3.
    SymptomDropdown(
        symptoms = allSymptoms + customSymptomOption,
        selected = selectedSymptomState.value,
        onSelected = remember {
            { value: String ->
                selectedSymptomState.value = value
                // Leaving the custom option clears any typed custom symptom.
                if (value != customSymptomOption) customSymptomState.value = ""
            }
        },
    )
    // A blank selection, such as an initial empty string, shows only the prompt card; the fields
    // stay hidden until a symptom is picked.
    if (selectedSymptomState.value.isBlank()) {
        EmptyStateCard("اختر العرض أولًا", "بعد اختيار العرض ستظهر قوة العرض والملاحظات العامة.")
    } else {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFBFDFE)),
            border = BorderStroke(1.dp, CareColors.line),
        ) {
            // The call's result is invoked with this Card's ColumnScope, so the form fields lay
            // out inside the card.
            SymptomFormCardContent(
                isCustomSymptom = isCustomSymptom,
                symptomToSave = symptomToSave,
                viewModel = viewModel,
                customSymptom = customSymptomState,
                severity = severityState,
                notes = notesState,
                editingSymptomLog = editingSymptomLogState,
                selectedSymptom = selectedSymptomState,
                showSymptomForm = showSymptomFormState,
            )(this)
        }
    }
}
