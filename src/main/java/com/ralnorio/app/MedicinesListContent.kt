/*
 * Builds the medicine list. When the view model holds no medicines it shows an empty-state card;
 * otherwise it shows one MedicineCard per entry of sortedMedicines, each with edit, dose-marking,
 * stop/resume and delete handlers. Each handler is cached in its own composition group and rebuilt
 * only when an object it captures changes. Editing only copies the medicine into the caller's form
 * state holders. The other handlers go through the view model and the reminder scheduling
 * functions.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ralnorio.app.data.Medicine
import kotlin.ranges.coerceIn

/**
 * The form state holders are owned by the caller, and they are written only through
 * loadMedicineIntoForm.
 */
internal class MedicinesListContent(
    private val viewModel: CareViewModel,
    private val sortedMedicines: List<Medicine>,
    private val focusedMedicineId: String,
    private val context: Context,
    private val editingMedicineState: MutableState<Medicine?>,
    private val showMedicineFormState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val quantityState: MutableState<String>,
    private val timesPerDayState: MutableState<Int>,
    private val startTimeState: MutableState<String>,
    private val treatmentDaysState: MutableState<String>,
    private val treatmentStartDateState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        val composer = currentComposer
        // Emptiness is read from the view model's state, while the cards come from the
        // sortedMedicines list given to the constructor.
        if (viewModel.state.medicines.isEmpty()) {
            composer.startReplaceGroup(-1315492430)
            EmptyStateCard(
                title = "لا توجد أدوية مسجلة بعد",
                text = "ابدأ بإضافة أول دواء لتظهر الجرعات هنا.",
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1315312878)
            // Every iteration opens groups with the same keys and no per-item key. The cached
            // handlers are therefore matched by position, and the changedInstance checks are what
            // replace a handler when a different medicine lands at the same index.
            for (medicine in sortedMedicines) {
                val isFocused = medicine.id == focusedMedicineId
                composer.startReplaceGroup(408490869)
                // changedInstance compares by identity, so a copied Medicine with equal fields
                // still rebuilds the edit lambda.
                val editChanged = composer.changedInstance(medicine)
                val editRemembered = composer.rememberedValue()
                val editMedicine: () -> Unit =
                    if (editChanged || editRemembered === Composer.Empty) {
                        {
                            loadMedicineIntoForm(
                                medicine,
                                editingMedicineState,
                                showMedicineFormState,
                                nameState,
                                quantityState,
                                timesPerDayState,
                                startTimeState,
                                treatmentDaysState,
                                treatmentStartDateState,
                            )
                        }.also {
                            composer.updateRememberedValue(it)
                        }
                    } else {
                        editRemembered as () -> Unit
                    }
                composer.endReplaceGroup()
                composer.startReplaceGroup(408512958)
                // Uses or rather than || so both checks always run, and each one records its
                // current value for the next comparison.
                val markChanged = composer.changedInstance(viewModel) or composer.changedInstance(medicine)
                val markRemembered = composer.rememberedValue()
                // The handler records a dose with the given status through withDoseRecord and
                // saves the returned medicine through the view model.
                val markDose: (String) -> Unit =
                    if (markChanged || markRemembered === Composer.Empty) {
                        { status: String ->
                            viewModel.updateMedicine(medicine.withDoseRecord(status))
                        }.also { composer.updateRememberedValue(it) }
                    } else {
                        markRemembered as (String) -> Unit
                    }
                composer.endReplaceGroup()
                composer.startReplaceGroup(408518774)
                val toggleChanged = composer.changedInstance(medicine) or composer.changedInstance(context) or composer.changedInstance(viewModel)
                val toggleRemembered = composer.rememberedValue()
                val toggleStop: () -> Unit =
                    if (toggleChanged || toggleRemembered === Composer.Empty) {
                        {
                            // "stopped" becomes "active", and every other status becomes
                            // "stopped". For example, "active" becomes "stopped", and so does any
                            // other value such as "paused".
                            val updated = medicine.copy(status = if (medicine.status == "stopped") "active" else "stopped")
                            // Stopping cancels the medicine's reminders by id. Resuming schedules
                            // them from the updated copy, using the view model's current reminder
                            // settings and profile.
                            if (updated.status == "stopped") {
                                cancelMedicineReminders(context, medicine.id)
                            } else {
                                scheduleMedicineReminders(context, updated, viewModel.reminderSettings, viewModel.state.profile)
                            }
                            // The updated medicine is saved only after its reminders have been
                            // cancelled or scheduled.
                            viewModel.updateMedicine(updated)
                        }.also { composer.updateRememberedValue(it) }
                    } else {
                        toggleRemembered as () -> Unit
                    }
                composer.endReplaceGroup()
                composer.startReplaceGroup(408539810)
                val deleteChanged = composer.changedInstance(context) or composer.changedInstance(medicine) or composer.changedInstance(viewModel)
                val deleteRemembered = composer.rememberedValue()
                val deleteMedicine: () -> Unit =
                    if (deleteChanged || deleteRemembered === Composer.Empty) {
                        {
                            // Reminders are cancelled by id before the medicine is removed from
                            // the view model.
                            cancelMedicineReminders(context, medicine.id)
                            viewModel.deleteMedicine(medicine.id)
                        }.also { composer.updateRememberedValue(it) }
                    } else {
                        deleteRemembered as () -> Unit
                    }
                composer.endReplaceGroup()
                MedicineCard(
                    medicine = medicine,
                    focused = isFocused,
                    onEdit = editMedicine,
                    onMarkDose = markDose,
                    onToggleStop = toggleStop,
                    onDelete = deleteMedicine,
                )
            }
            composer.endReplaceGroup()
        }
    }

    // Loads the medicine into the form fields and opens the form for editing.
    private fun loadMedicineIntoForm(
        medicine: Medicine,
        editingMedicineState: MutableState<Medicine?>,
        showMedicineFormState: MutableState<Boolean>,
        nameState: MutableState<String>,
        quantityState: MutableState<String>,
        timesPerDayState: MutableState<Int>,
        startTimeState: MutableState<String>,
        treatmentDaysState: MutableState<String>,
        treatmentStartDateState: MutableState<String>,
    ) {
        // Setting the editing medicine together with opening the form tells the caller's form that
        // it is editing this entry.
        editingMedicineState.value = medicine
        showMedicineFormState.value = true
        nameState.value = medicine.name
        // A blank quantity falls back to the dose, so quantity "" with dose "500mg" fills the
        // field with "500mg".
        quantityState.value = medicine.quantity.ifBlank { medicine.dose }
        // The form offers one to four doses a day, so 6 becomes 4 and 0 becomes 1.
        timesPerDayState.value = medicine.timesPerDay.coerceIn(1, 4)
        startTimeState.value = medicine.startTime.ifBlank { medicine.time }
        // A treatment length of zero or less fills in "7", while 10 fills in "10".
        treatmentDaysState.value = medicine.treatmentDays.takeIf { it > 0 }?.toString() ?: "7"
        // A blank start date defaults to today's date, formatted by formatDateValue.
        treatmentStartDateState.value = medicine.treatmentStartDate.ifBlank { formatDateValue(System.currentTimeMillis()) }
    }
}
