/*
 * Renders the add-or-edit medicine form inside a column and turns its inputs into a saved
 * Medicine. Every input writes straight into a MutableState that the caller owns, and
 * recomposition reads those states back to drive the chips, the schedule preview and whether
 * saving is enabled. Interval hours, next dose time and end date arrive as plain constructor
 * values rather than state, so a change to them needs a new instance. Tapping save runs
 * saveMedicine, which rebuilds the medicine, cancels and reschedules its reminders, hands it to
 * the view model and then clears the form through clearMedicineForm.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.ralnorio.app.data.Medicine

import java.util.UUID

/**
 * Holds no state of its own: each MutableState is shared with the caller, so writes made here,
 * including the reset after saving or cancelling, are seen by anything else reading the same state
 * objects.
 */
internal class MedicineFormContent(
    private val intervalHours: Int,
    private val nextDoseTime: String,
    private val treatmentEndDate: String,
    private val viewModel: CareViewModel,
    private val context: Context,
    private val name: MutableState<String>,
    private val quantity: MutableState<String>,
    private val timesPerDay: MutableState<Int>,
    private val startTime: MutableState<String>,
    private val treatmentDays: MutableState<String>,
    private val treatmentStartDate: MutableState<String>,
    private val editingMedicine: MutableState<Medicine?>,
    private val showMedicineForm: MutableState<Boolean>,
) {
    /**
     * Each handler is kept in a remembered slot inside its own replace group, so the same lambda
     * instance survives recomposition instead of a new callback being passed to the inputs on
     * every pass.
     */
    @Composable
    operator fun invoke(sectionScope: ColumnScope) {
            val composer = currentComposer
            composer.startReplaceGroup(408324072)
            var onNameChange: Any? = composer.rememberedValue()
            // On first composition the slot holds Composer.Empty, so the lambda is created once
            // and stored. Later passes reuse it, which works because it writes through the name
            // state rather than capturing a text value.
            if (onNameChange === Composer.Empty) {
                onNameChange = { value: String -> name.value = value }
                composer.updateRememberedValue(onNameChange)
            }
            composer.endReplaceGroup()
            TextInput(
                "اسم الدواء",
                name.value,
                null,
                1,
                onNameChange as (String) -> Unit,
            )
            composer.startReplaceGroup(408326668)
            var onQuantityChange: Any? = composer.rememberedValue()
            if (onQuantityChange === Composer.Empty) {
                onQuantityChange = { value: String -> quantity.value = value }
                composer.updateRememberedValue(onQuantityChange)
            }
            composer.endReplaceGroup()
            TextInput(
                "الكمية، مثال: حبة واحدة أو 5 مل",
                quantity.value,
                null,
                1,
                onQuantityChange as (String) -> Unit,
            )
            Text(
                "عدد المرات في اليوم",
                Modifier,
                CareColors.ink,
                TextUnit.Unspecified,
                null,
                FontWeight.Bold,
            )

            // Row of frequency chips for one to four doses per day
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            composer.startReplaceGroup(-89378197)
            for (count in 1..4) {
                // weight(1f) gives the four chips equal widths across the row.
                val chipModifier = Modifier.weight(1.0f)
                composer.startReplaceGroup(1590197340)
                // The click lambda captures the loop value, so it is rebuilt when count differs
                // from what the slot last recorded. For chip 3 a tap sets timesPerDay to 3, and
                // FrequencyChip receives both its own count and the current value.
                val countChanged = composer.changed(count)
                var onChipClick: Any? = composer.rememberedValue()
                if (countChanged || onChipClick === Composer.Empty) {
                    onChipClick = { timesPerDay.value = count }
                    composer.updateRememberedValue(onChipClick)
                }
                composer.endReplaceGroup()
                FrequencyChip(count, timesPerDay.value, chipModifier, onChipClick as () -> Unit)
            }
            composer.endReplaceGroup()
            }

            // Start time and treatment days sit side by side; both wrappers receive the state
            // object itself, so their edits land in the same fields this form reads.
            AdaptiveTwoColumnRow(
                first = { MedicinesStartTimeField(startTime).invoke(it) },
                second = { TreatmentDaysItem(treatmentDays)(it) },
            )
            composer.startReplaceGroup(408357654)
            var onStartDateChange: Any? = composer.rememberedValue()
            if (onStartDateChange === Composer.Empty) {
                onStartDateChange = { value: String -> treatmentStartDate.value = value }
                composer.updateRememberedValue(onStartDateChange)
            }
            composer.endReplaceGroup()
            DateField(
                "تاريخ بداية العلاج",
                treatmentStartDate.value,
                Modifier,
                onStartDateChange as (String) -> Unit,
            )
            composer.startReplaceGroup(408359203)
            // The preview appears only once a start time is entered, and it is fed the passed-in
            // interval, next dose and end date rather than the raw form fields.
            if (startTime.value.isNotBlank()) {
                MedicineSchedulePreview(timesPerDay.value, intervalHours, nextDoseTime, treatmentEndDate)
            }
            composer.endReplaceGroup()
            // Saving needs a name, a quantity, a start time and a positive whole number of days.
            // For example, treatmentDays "0" and "abc" both give 0 here and disable the button.
            // The last check keeps the button off while the view model reports any savingAction
            // beginning with medicine, which blocks a second tap during a save.
            val canSave = name.value.isNotBlank() &&
                quantity.value.isNotBlank() &&
                startTime.value.isNotBlank() &&
                (treatmentDays.value.toIntOrNull() ?: 0) > 0 &&
                !viewModel.savingAction.startsWith("medicine")
            composer.startReplaceGroup(408371627)
            // Only these four values are captured by value; the states are read when the button is
            // tapped. The lambda is therefore rebuilt only when one of these differs. Using or
            // instead of || makes every changed call run, so each one records its current value.
            val inputsChanged = composer.changed(nextDoseTime) or composer.changed(intervalHours) or
                composer.changedInstance(context) or composer.changedInstance(viewModel)
            var onSave: Any? = composer.rememberedValue()
            if (inputsChanged || onSave === Composer.Empty) {
                onSave = {
                    saveMedicine(
                        nextDoseTime,
                        intervalHours,
                        context,
                        viewModel,
                        treatmentDays,
                        quantity,
                        timesPerDay,
                        editingMedicine,
                        name,
                        startTime,
                        treatmentStartDate,
                        showMedicineForm,
                    )
                }
                composer.updateRememberedValue(onSave)
            }
            composer.endReplaceGroup()
            Button(
                onSave as () -> Unit,
                Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
                canSave,
                CareDimens.buttonShape,
                ButtonDefaults.buttonColors(CareColors.primary),
                null,
                null,
                ButtonDefaults.ContentPadding,
                null,
            ) { with(SaveMedicineButtonContent(viewModel, editingMedicine)) { invoke() } }
            composer.startReplaceGroup(408455596)
            // The cancel button exists only while an existing medicine is being edited. It passes
            // every field, editingMedicine and showMedicineForm to clearMedicineForm without
            // saving anything.
            if (editingMedicine.value != null) {
                composer.startReplaceGroup(408458066)
                var onCancel: Any? = composer.rememberedValue()
                if (onCancel === Composer.Empty) {
                    onCancel = {
                        clearMedicineForm(
                            name,
                            quantity,
                            timesPerDay,
                            startTime,
                            treatmentDays,
                            treatmentStartDate,
                            editingMedicine,
                            showMedicineForm,
                        )
                    }
                    composer.updateRememberedValue(onCancel)
                }
                composer.endReplaceGroup()
                OutlinedButton(
                    onCancel as () -> Unit,
                    Modifier.fillMaxWidth().height(CareDimens.compactButtonHeight),
                    true,
                    CareDimens.buttonShape,
                    ButtonDefaults.outlinedButtonColors(),
                    null,
                    BorderStroke(1.dp, CareColors.line),
                    ButtonDefaults.ContentPadding,
                    null,
                ) { MedicineFormCancelLabel() }
            }
            composer.endReplaceGroup()
            // Uses the same prefix test that disables save, so the indicator and the disabled
            // button switch together.
            SavingIndicator(viewModel.savingAction.startsWith("medicine"))
    }

    // Builds the medicine from the form, reschedules its reminders, stores it and resets the form
    private fun saveMedicine(
        nextDoseTime: String,
        intervalHours: Int,
        context: Context,
        viewModel: CareViewModel,
        treatmentDays: MutableState<String>,
        quantity: MutableState<String>,
        timesPerDay: MutableState<Int>,
        editingMedicine: MutableState<Medicine?>,
        name: MutableState<String>,
        startTime: MutableState<String>,
        treatmentStartDate: MutableState<String>,
        showMedicineForm: MutableState<Boolean>,
    ) {
        // Unparseable text falls back to 1 and numbers are clamped to 1..365. For example, "400"
        // becomes 365 and "-5" becomes 1.
        val days = treatmentDays.value.toIntOrNull()?.coerceIn(1, 365) ?: 1
        // With quantity "2 tablets" and three doses, this yields "2 tablets - 3" followed by a
        // fixed suffix.
        val scheduleText = quantity.value + " - " + timesPerDay.value + " مرة يومي\u064b\u0627"
        val editing = editingMedicine.value
        // An edit keeps the id, status and dose history of the medicine being edited, so
        // cancelMedicineReminders below targets the same id. A new medicine gets a random UUID,
        // status active and an empty history. The end date is recomputed from the start date and
        // the clamped days, and nextDoseTime fills two constructor slots.
        val medicine = Medicine(
            editing?.id ?: UUID.randomUUID().toString(),
            name.value,
            scheduleText,
            nextDoseTime,
            "كل " + intervalHours + " ساعة",
            quantity.value,
            timesPerDay.value,
            startTime.value,
            nextDoseTime,
            intervalHours,
            days,
            treatmentStartDate.value,
            calculateTreatmentEndDate(treatmentStartDate.value, days),
            editing?.status ?: "active",
            editing?.doseHistory ?: emptyList(),
        )
        // Reminders under this id are cancelled before any new ones are scheduled. A medicine
        // whose status is stopped ends with none scheduled here.
        cancelMedicineReminders(context, medicine.id)
        if (medicine.status != "stopped") {
            scheduleMedicineReminders(
                context,
                medicine,
                viewModel.reminderSettings,
                viewModel.state.profile,
            )
        }
        // The local editing copy, taken before any reset, decides between adding a new medicine
        // and updating the existing one.
        if (editing == null) {
            viewModel.addMedicine(medicine)
        } else {
            viewModel.updateMedicine(medicine)
        }
        // Clearing comes last; because the branch above used the local copy, resetting
        // editingMedicine here cannot change which call ran.
        clearMedicineForm(
            name,
            quantity,
            timesPerDay,
            startTime,
            treatmentDays,
            treatmentStartDate,
            editingMedicine,
            showMedicineForm,
        )
    }
}
