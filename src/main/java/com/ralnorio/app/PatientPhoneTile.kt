/*
 * Renders the patient's phone number as one quick-profile tile under an Arabic title, with a phone
 * icon and primary accent, sized by the caller's modifier.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class PatientPhoneTile(
    private val profile: PatientProfile
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // A blank phone string, such as "" or "   ", is shown as "-" rather than as an empty
        // value.
        QuickProfileTile(title = "الهاتف", value = profile.phone.ifBlank { "-" }, icon = Icons.Outlined.Phone, accent = CareColors.primary, modifier = itemModifier)
    }
}
