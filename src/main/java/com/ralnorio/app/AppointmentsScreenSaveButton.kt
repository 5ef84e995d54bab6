/*
 * Fills the save button's content inside a RowScope, so the icon, spacer and text line up in a
 * row. It reads viewModel.savingAction and editingAppointment again on each recomposition.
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
import com.ralnorio.app.data.Appointment

internal class AppointmentsScreenSaveButton(
    private val viewModel: CareViewModel,
    private val editingAppointment: MutableState<Appointment?>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Any savingAction beginning with "appointment" counts as a save in progress, and only the
        // progress text shows.
        if (viewModel.savingAction.startsWith("appointment")) {
            Text("جاري الحفظ...", fontWeight = FontWeight.Bold)
        } else {
            // The null content description leaves the icon unlabelled, and the text next to it
            // gives the meaning.
            Icon(Icons.Outlined.Save, null)
            Spacer(Modifier.size(8.dp))
            // A null editingAppointment picks the first label and any non-null value picks the
            // second.
            Text(if (editingAppointment.value == null) "حفظ الموعد" else "حفظ التعديل", fontWeight = FontWeight.Bold)
        }
    }
}
