/*
 * Draws the inner content of a save button inside a Row, reading savingAction from the view model
 * and the shared editingMedicine state on each recomposition, so it switches between a bold
 * in-progress label and an icon with a save label.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralnorio.app.data.Medicine

class SaveMedicineButtonContent(private val viewModel: CareViewModel, private val editingMedicine: MutableState<Medicine?>) {
    @Composable
    fun RowScope.invoke() {
        // Any savingAction starting with "medicine" counts as a medicine save in progress, and the
        // icon is hidden meanwhile.
        if (viewModel.savingAction.startsWith("medicine")) {
            Text("جاري الحفظ...", fontWeight = FontWeight.Bold)
        } else {
            Icon(Icons.Outlined.Save, contentDescription = null)
            Spacer(Modifier.size(8.dp))
            // A null editingMedicine means a new entry and picks the create label, while any
            // non-null value picks the edit label.
            Text(if (editingMedicine.value == null) "حفظ الدواء" else "حفظ التعديل", fontWeight = FontWeight.Bold)
        }
    }
}
