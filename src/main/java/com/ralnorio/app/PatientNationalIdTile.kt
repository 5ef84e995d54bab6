/*
 * Renders the patient's national ID as one quick-profile tile under an Arabic title, with a
 * document icon and deep primary accent, sized by the caller's modifier.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class PatientNationalIdTile(
    private val profile: PatientProfile
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // An empty or all-whitespace ID falls back to "-" through ifBlank, so the value slot is
        // never left empty.
        QuickProfileTile(title = "الهوية", value = profile.nationalId.ifBlank { "-" }, icon = Icons.Outlined.Description, accent = CareColors.primaryDeep, modifier = itemModifier)
    }
}
