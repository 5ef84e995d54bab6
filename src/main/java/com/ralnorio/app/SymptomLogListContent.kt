/*
 * Lists up to eight logged symptom entries as cards, or shows a placeholder when there are none.
 * Each card's edit action loads its log into the form state holders that the symptom form reads.
 * It also marks that log as the one being edited and opens the form. Each card's delete action
 * passes the log's id to the view model.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralnorio.app.data.SymptomLog

@Composable
internal fun ColumnScope.SymptomLogListContent(
    viewModel: CareViewModel,
    allSymptoms: List<String>,
    customSymptomOption: String,
    editingSymptomLogState: MutableState<SymptomLog?>,
    showSymptomFormState: MutableState<Boolean>,
    selectedSymptomState: MutableState<String>,
    customSymptomState: MutableState<String>,
    severityState: MutableState<String>,
    notesState: MutableState<String>,
) {
    if (viewModel.state.symptoms.isEmpty()) {
        EmptyStateCard("لا توجد أعراض مسجلة", "عند تسجيل الأعراض ستظهر هنا كملخص يمكن مراجعته مع الطبيب.")
    } else {
        // take(8) keeps the first eight in whatever order state.symptoms holds; a list of 12
        // renders 8 cards.
        viewModel.state.symptoms.take(8).forEach { log ->
            // Opens the form pre-filled with this log; unknown symptoms go to the custom field.
            val openLog: () -> Unit = remember(log) {
                {
                    editingSymptomLogState.value = log
                    showSymptomFormState.value = true
                    // Only the log's first symptom is loaded. An empty symptoms list yields an
                    // empty string, which goes to the custom branch unless allSymptoms contains
                    // it.
                    val symptom = log.symptoms.firstOrNull().orEmpty()
                    if (symptom in allSymptoms) {
                        selectedSymptomState.value = symptom
                        customSymptomState.value = ""
                    } else {
                        selectedSymptomState.value = customSymptomOption
                        customSymptomState.value = symptom
                    }
                    // A blank stored severity falls back to the default string, so the form never
                    // opens with an empty severity.
                    severityState.value = log.severity.ifBlank { "متوسط" }
                    notesState.value = log.notes
                }
            }
            // Keyed on viewModel and log, so the lambda is rebuilt when either changes and always
            // deletes the id of the card it belongs to.
            val deleteLog: () -> Unit = remember(viewModel, log) {
                { viewModel.deleteSymptoms(log.id) }
            }
            SymptomLogCard(
                item = log,
                onEdit = openLog,
                onDelete = deleteLog,
            )
        }
    }
}
