/*
 * Renders the patient's primary doctor as one quick-profile tile under an Arabic title, with a
 * hospital icon and coral accent, sized by the caller's modifier.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class PatientPrimaryDoctorTile(
    private val profile: PatientProfile
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // ifBlank replaces an empty or whitespace-only doctor name with "-", so the tile keeps a
        // visible value.
        QuickProfileTile(title = "الطبيب", value = profile.primaryDoctor.ifBlank { "-" }, icon = Icons.Outlined.LocalHospital, accent = CareColors.coral, modifier = itemModifier)
    }
}
