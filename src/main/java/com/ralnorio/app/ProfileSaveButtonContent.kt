/*
 * Chooses the save button's contents from the view model's savingAction each time it composes.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Label of the profile save button; switches to a progress text while the profile is being saved. */
internal class ProfileSaveButtonContent(
    private val viewModel: CareViewModel
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Only the exact string "profile" shows the progress text; any other saving action, or
        // none, shows the icon and label.
        if (viewModel.savingAction == "profile") {
            Text("جاري الحفظ...", fontWeight = FontWeight.Bold)
        } else {
            // With a null content description, accessibility services skip the icon and rely on
            // the text beside it.
            Icon(Icons.Outlined.Save, contentDescription = null)
            // Fixed 8 dp gap between the icon and the label.
            Spacer(Modifier.size(8.dp))
            Text("حفظ بيانات المريض", fontWeight = FontWeight.Bold)
        }
    }
}
