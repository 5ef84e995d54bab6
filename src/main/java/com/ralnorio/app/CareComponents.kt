/*
 * Supplies the shared Compose pieces the care screens are built from: text, date and time fields,
 * layout helpers, section and empty-state cards, value tiles, selection chips, dropdowns and a
 * form's add/close button. The date and time fields show a read-only field and keep their own open
 * flag. Their dialog holds picker state only while it is open, and the picked value goes back as a
 * stored-format string through onValueChange. Dropdowns likewise keep only their expanded flag,
 * and the other pieces keep no state beyond ReminderOptions' scroll position, taking values from
 * the caller and reporting choices through callbacks.
 */
package com.ralnorio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.MutableState

/** A null modifier (SymptomFormCardContent passes one) is taken as the plain Modifier. */
@Composable
fun TextInput(label: String, value: String, modifier: Modifier? = Modifier, minLines: Int = 1, onValueChange: (String) -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so padding or weight from the caller
    // still applies while the field stretches across the width it is given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = (modifier ?: Modifier).fillMaxWidth(),
        label = { Text(label) },
        minLines = minLines,
        shape = CareDimens.FieldShape,
    )
}

/** Read-only field that opens a picker when tapped anywhere on it. */
@Composable
private fun PickerField(label: String, shown: String, icon: ImageVector, modifier: Modifier, onOpen: () -> Unit) {
    Box(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { Icon(icon, contentDescription = null, tint = CareColors.Primary) },
            shape = CareDimens.FieldShape,
        )
        // The clear box is drawn over the text field and matches its bounds, so a tap anywhere on
        // it, label and icon included, reaches onOpen rather than the text field.
        Box(Modifier.matchParentSize().clickable(onClick = onOpen))
    }
}

/**
 * value is "yyyy-MM-dd". The picker works in UTC midnight millis, so the stored date is read back
 * in UTC to preselect the same day; DateFieldConfirmButton writes the picked day and closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(label: String, value: String, modifier: Modifier = Modifier, onValueChange: (String) -> Unit) {
    // The open flag is local to this field, so two date fields on one screen open their dialogs
    // independently.
    val open = remember { mutableStateOf(false) }
    PickerField(label, value, Icons.Outlined.CalendarMonth, modifier) { open.value = true }
    if (open.value) {
        val utcDay = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A blank or unreadable value makes the parse fail or return null, and the picker then
        // opens with no day selected. Because this state is remembered inside the open branch, it
        // is created anew each time the dialog opens and so starts from the current value.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = runCatching { utcDay.parse(value)?.time }.getOrNull())
        // Dismissing, by tapping outside or pressing cancel, only clears the open flag; the value
        // stays as it was.
        DatePickerDialog(
            onDismissRequest = { open.value = false },
            confirmButton = { DateFieldConfirmButton(dateState, onValueChange, open) },
            dismissButton = { TextButton(onClick = { open.value = false }) { Text("إلغاء") } },
        ) { DatePicker(dateState) }
    }
}

/** value is "HH:mm"; it is shown in the 12-hour Arabic form and the picker gives "HH:mm" back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeField(label: String, value: String, modifier: Modifier = Modifier, onValueChange: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    PickerField(label, formatTimeForDisplay(value), Icons.Outlined.Schedule, modifier) { open.value = true }
    if (open.value) {
        val parts = value.split(":")
        // A blank value splits into one empty part, so the picker starts at 8:00. "14:30" starts
        // it at 14 and 30, and a value with no minutes part, such as "9", starts at 9:00. Like the
        // date state, this one is recreated on each opening.
        val timeState = rememberTimePickerState(parts[0].toIntOrNull() ?: 8, parts.getOrNull(1)?.toIntOrNull() ?: 0)
        // Confirming formats hour and minute with Locale.US and two digits each, so 9 and 5 become
        // "09:05" with Latin digits, the form timeOfDayMinutes reads.
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onValueChange("%02d:%02d".format(Locale.US, timeState.hour, timeState.minute))
                    open.value = false
                }) { Text("تأكيد") }
            },
            dismissButton = { TextButton(onClick = { open.value = false }) { Text("إلغاء") } },
            text = { TimePicker(timeState) },
        )
    }
}

/** Two equal slots side by side; below 300dp of width they stack, each at full width. */
@Composable
fun AdaptiveTwoColumnRow(
    modifier: Modifier = Modifier,
    spacing: Dp = 12.dp,
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit,
) {
    // BoxWithConstraints supplies the width the parent offers. Example: at 280dp the slots stack,
    // and at 360dp they sit in a row, each (360 − 12) / 2 = 174dp wide with the default spacing.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        if (maxWidth < 300.dp) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing)) {
                first(Modifier.fillMaxWidth())
                second(Modifier.fillMaxWidth())
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing)) {
                // weight(1f) comes from the Row scope, so the two slots split the width left after
                // spacing equally, whatever their content.
                first(Modifier.weight(1f))
                second(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Wraps the caller's content in a titled card. The content runs in the card's Column scope, so it
 * can use weight and align, and it gets 12dp between its children.
 */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CareColors.Card),
        border = BorderStroke(1.dp, CareColors.Line),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = CareColors.Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Draws a bold title over muted text on a mint card; it has no actions and no state.
 */
@Composable
fun EmptyStateCard(title: String, text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CareColors.SoftMint),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = CareColors.Ink, fontWeight = FontWeight.Bold)
            Text(text, color = CareColors.Muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Nothing is drawn while visible is false, so the layout gives the bar no space instead of
 * reserving it.
 */
@Composable
fun SavingIndicator(visible: Boolean) {
    if (visible) LinearProgressIndicator(Modifier.fillMaxWidth(), color = CareColors.Primary, trackColor = CareColors.SoftMint)
}

/** The small card that DateTimeTile, QuickProfileTile and SyncMetricTile share. */
@Composable
private fun Tile(label: String, value: String, icon: ImageVector, tint: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CareColors.Card),
        border = BorderStroke(1.dp, CareColors.Line),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(icon, contentDescription = null, tint = tint)
            Column {
                Text(label, color = CareColors.Muted, style = MaterialTheme.typography.bodySmall)
                Text(value, color = CareColors.Ink, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The three public tiles differ only in where the tint comes from: DateTimeTile always uses the
 * primary colour, and the other two take it from the caller.
 */
@Composable
fun DateTimeTile(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) =
    Tile(label, value, icon, CareColors.Primary, modifier)

@Composable
fun QuickProfileTile(title: String, value: String, icon: ImageVector, accent: Color, modifier: Modifier = Modifier) =
    Tile(title, value, icon, accent, modifier)

@Composable
fun SyncMetricTile(label: String, value: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier) =
    Tile(label, value, icon, tint, modifier)

/** A read-only value in a field-sized frame, so it lines up beside text fields. */
@Composable
fun InfoLine(label: String, value: String, modifier: Modifier = Modifier) {
    // heightIn keeps the frame at least as tall as a text field even with short text, while longer
    // text can still make it grow.
    Column(
        modifier
            .fillMaxWidth()
            .heightIn(min = CareDimens.FieldHeight)
            .border(1.dp, CareColors.Line, CareDimens.FieldShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(label, color = CareColors.Muted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = CareColors.Ink)
    }
}

@Composable
fun WelcomeGuideRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, contentDescription = null, tint = CareColors.Primary)
        Text(text, color = CareColors.Ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** How long before an appointment its reminder fires. */
@Composable
fun ReminderOptions(selectedMinutes: Int, onSelectedMinutesChange: (Int) -> Unit) {
    // horizontalScroll lets the five chips run past the screen edge on narrow screens instead of
    // being squeezed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected only on an exact match, so a value outside these five, say 45, shows
        // no chip selected until one is tapped.
        listOf(15 to "15 دقيقة", 30 to "30 دقيقة", 60 to "ساعة", 120 to "ساعتان", 1440 to "يوم").forEach { (minutes, text) ->
            FilterChip(
                selected = selectedMinutes == minutes,
                onClick = { onSelectedMinutesChange(minutes) },
                label = { Text(text) },
            )
        }
    }
}

@Composable
fun FrequencyChip(count: Int, selectedCount: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Selection compares count with selectedCount, so one chip per option sharing one
    // selectedCount acts as a single-choice group.
    FilterChip(selected = count == selectedCount, onClick = onClick, label = { Text("$count مرات") }, modifier = modifier)
}

@Composable
fun SeverityChip(label: String, selected: Boolean, color: Color, modifier: Modifier = Modifier, onSelect: (String) -> Unit) {
    // The selected chip takes the caller's colour with white label text; an unselected chip keeps
    // the default chip colours. Tapping reports this chip's own label.
    FilterChip(
        selected = selected,
        onClick = { onSelect(label) },
        label = { Text(label) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = color, selectedLabelColor = Color.White),
    )
}

/** SymptomFormCardContent passes the current severity: the chip is selected when it is this label. */
@Composable
fun SeverityChip(label: String, selected: String, color: Color, modifier: Modifier = Modifier, onSelect: (String) -> Unit) =
    SeverityChip(label, selected == label, color, modifier, onSelect)

@Composable
fun MedicineSchedulePreview(timesPerDay: Int, intervalHours: Int, nextDoseTime: String, treatmentEndDate: String) {
    // Shows the numbers and dates it is given; it computes no schedule itself.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CareColors.SoftMint),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("$timesPerDay مرات في اليوم، كل $intervalHours ساعة", color = CareColors.Ink, fontWeight = FontWeight.Bold)
            AdaptiveTwoColumnRow(
                first = { MedicineNextDoseItem(nextDoseTime).invoke(it) },
                second = { MedicineEndDateItem(treatmentEndDate).invoke(it) },
            )
        }
    }
}

@Composable
fun GenderSelector(value: String, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("الجنس", color = CareColors.Ink, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip gets weight 1, so the two share the row evenly; a value matching neither
            // leaves both unselected.
            listOf("ذكر", "أنثى").forEach { gender ->
                FilterChip(selected = value == gender, onClick = { onChange(gender) }, label = { Text(gender) }, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * DiseaseTypeSelector offers exactly these strings, in this order.
 */
private val diseaseTypes = listOf("أورام", "سكري", "ضغط الدم", "أمراض القلب", "أمراض الكلى", "أمراض الجهاز التنفسي", "أخرى")

@Composable
fun DiseaseTypeSelector(value: String, onChange: (String) -> Unit) = Dropdown("نوع المرض", diseaseTypes, value, onChange)

@Composable
fun SymptomDropdown(symptoms: List<String>, selected: String, onSelected: (String) -> Unit) = Dropdown("العرض", symptoms, selected, onSelected)

@Composable
fun ReportCategoryDropdown(categories: List<String>, value: String, label: String, onValueChange: (String) -> Unit) =
    Dropdown(label, categories, value, onValueChange)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Dropdown(label: String, options: List<String>, value: String, onChange: (String) -> Unit) {
    // expanded is the only state kept here; the chosen value itself lives with the caller.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The anchor is read-only and marked PrimaryNotEditable, so tapping it opens the menu
        // rather than a keyboard. A value not among the options is still shown as its text.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            shape = CareDimens.FieldShape,
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an option reports it and then collapses the menu; an empty options list
            // opens an empty menu.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onChange(option); expanded = false })
            }
        }
    }
}

/** Opens its form, or, while the form shows, closes it through [clearForm] (a new, unsaved form too). */
@Composable
fun FormToggleButton(showForm: MutableState<Boolean>, addLabel: String, clearForm: () -> Unit) {
    // clearForm must itself set showForm to false, since this button only calls it and does not
    // close the form; clearAppointmentForm does so.
    Button(
        onClick = { if (showForm.value) clearForm() else showForm.value = true },
        modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
        shape = CareDimens.buttonShape,
        colors = ButtonDefaults.buttonColors(containerColor = if (showForm.value) CareColors.muted else CareColors.primary),
    ) {
        // While the form shows, the button turns muted with a close icon; otherwise it is primary
        // with an add icon.
        Icon(if (showForm.value) Icons.Outlined.Close else Icons.Outlined.Add, null)
        Spacer(Modifier.size(8.dp))
        Text(if (showForm.value) "إغلاق النموذج" else addLabel, fontWeight = FontWeight.Bold)
    }
}
