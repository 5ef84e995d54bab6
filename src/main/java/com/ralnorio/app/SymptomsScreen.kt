/*
 * Renders the symptoms tab. SymptomsScreen owns six remembered state holders and hands the same
 * holders to the form content and to the log list, so a write from either side is seen by both.
 * isCustomSymptom and symptomToSave are recomputed from those holders on every composition and are
 * passed down as plain values. clearSymptomForm is the single reset path for all six holders,
 * SymptomsSubmitLabel switches the save button's label on the ViewModel's savingAction, and
 * SymptomLogCard shows one stored log and reports edit or delete through its callbacks.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.SymptomLog

/** The fixed symptoms of the dropdown; anything else is typed through the custom option. */
internal val fixedSymptoms = listOf(
    "صداع", "حمى", "سعال", "ضيق في التنفس", "ألم في الصدر", "ألم في البطن", "غثيان", "قيء",
    "إسهال", "دوخة", "إرهاق", "ألم في المفاصل", "فقدان الشهية", "أرق",
)
/**
 * This is the value that selectedSymptomState is compared against to switch the form into typed
 * entry; it does not appear in fixedSymptoms, so picking a fixed symptom never triggers custom
 * mode.
 */
internal const val CustomSymptomOption = "عرض آخر"

/**
 * Symptoms tab: the add button opens the entry form, the list below shows the newest logs.
 */
@Composable
fun SymptomsScreen(viewModel: CareViewModel) {
    // These holders use remember, not rememberSaveable, so their values are lost whenever this
    // composable leaves the composition or the activity is recreated.
    val selectedSymptomState = remember { mutableStateOf("") }
    val customSymptomState = remember { mutableStateOf("") }
    // The starting severity is the same literal that clearSymptomForm restores, so a fresh form
    // and a cleared form start out identical.
    val severityState = remember { mutableStateOf("متوسط") }
    val notesState = remember { mutableStateOf("") }
    val editingSymptomLogState = remember { mutableStateOf<SymptomLog?>(null) }
    val showSymptomFormState = remember { mutableStateOf(false) }
    val isCustomSymptom = selectedSymptomState.value == CustomSymptomOption
    // Only typed text is trimmed. For example, "  سعال " becomes "سعال", and input made only of
    // spaces becomes empty, which keeps the save button disabled. A fixed choice is used as it is,
    // and an empty selection gives an empty name.
    val symptomToSave = if (isCustomSymptom) customSymptomState.value.trim() else selectedSymptomState.value
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        // The lambda given to the toggle resets all six holders through clearSymptomForm, which
        // also sets showSymptomFormState to false.
        FormToggleButton(showSymptomFormState, "تسجيل عرض") { clearSymptomForm(selectedSymptomState, customSymptomState, severityState, notesState, editingSymptomLogState, showSymptomFormState) }
        if (showSymptomFormState.value) {
            // The section title depends only on whether an edit target is set, so the title and
            // the save label (see SymptomsSubmitLabel) always agree.
            Section(if (editingSymptomLogState.value == null) "عرض جديد" else "تعديل العرض") {
                // isCustomSymptom and symptomToSave are passed as values taken in this
                // composition. They stay current only because this screen recomposes when the
                // holders they are derived from change.
                SymptomFormSectionContent(fixedSymptoms, CustomSymptomOption, selectedSymptomState, customSymptomState, isCustomSymptom, symptomToSave, viewModel, severityState, notesState, editingSymptomLogState, showSymptomFormState)
            }
        }
        // The list is shown whether or not the form is open. It receives the same holders as the
        // form, so anything it writes into them is exactly what the form displays.
        Section("آخر الأعراض") {
            SymptomLogListContent(viewModel, fixedSymptoms, CustomSymptomOption, editingSymptomLogState, showSymptomFormState, selectedSymptomState, customSymptomState, severityState, notesState)
        }
    }
}

/** Empties the symptom form, restores the default severity, drops the edit target and closes it. */
internal fun clearSymptomForm(
    selectedSymptom: MutableState<String>,
    customSymptom: MutableState<String>,
    severity: MutableState<String>,
    notes: MutableState<String>,
    editingSymptomLog: MutableState<SymptomLog?>,
    showSymptomForm: MutableState<Boolean>,
) {
    // All six writes happen in one call, so the next composition sees the whole form reset at
    // once, never half cleared.
    selectedSymptom.value = ""
    customSymptom.value = ""
    severity.value = "متوسط"
    notes.value = ""
    // Clearing the edit target means the next save adds a new log instead of updating the old one.
    editingSymptomLog.value = null
    showSymptomForm.value = false
}

/** Label of the symptom form's save button. */
internal class SymptomsSubmitLabel(
    private val viewModel: CareViewModel,
    private val editingSymptomLog: MutableState<SymptomLog?>,
) {
    /**
     * The RowScope parameter is never read. It only lets the Button's row content call the label
     * as label(this), so the icon, spacer and text are laid out in that row.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // Same "symptoms" prefix check as the button it labels.
        if (viewModel.savingAction.startsWith("symptoms")) {
            // While saving, only this text is shown; the icon and spacer are left out.
            Text("جاري الحفظ...", fontWeight = FontWeight.Bold)
        } else {
            Icon(Icons.Outlined.Save, null)
            Spacer(Modifier.size(8.dp))
            Text(if (editingSymptomLog.value == null) "حفظ العرض" else "حفظ التعديل", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The card never changes the log itself; editing and deleting happen only through the onEdit and
 * onDelete callbacks the caller passes in.
 */
@Composable
internal fun SymptomLogCard(item: SymptomLog, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CareColors.Card),
        border = BorderStroke(1.dp, CareColors.line),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Multiple symptoms are joined with the Arabic comma, so ["صداع", "حمى"] is shown as
            // "صداع، حمى".
            Text(item.symptoms.joinToString("، "), color = CareColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A blank severity is shown as "-" so the line is never empty.
            InfoLine("قوة العرض", item.severity.ifBlank { "-" })
            if (item.notes.isNotBlank()) {
                InfoLine("ملاحظات", item.notes)
            }
            // The date is shown exactly as stored; only the time passes through
            // formatTimeForDisplay.
            Text(
                "${item.localDate} - ${formatTimeForDisplay(item.localTime)}",
                color = CareColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onEdit) {
                    Icon(Icons.Outlined.Edit, null, tint = CareColors.primary, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("تعديل", color = CareColors.primary, fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = onDelete) {
                    Icon(Icons.Outlined.Delete, null, tint = CareColors.coral, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("حذف", color = CareColors.coral, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
