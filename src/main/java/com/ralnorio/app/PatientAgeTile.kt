/*
 * Renders the patient's age as one quick-profile tile under an Arabic title, with a cake icon and
 * gold accent, sized by the caller's modifier.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.PatientProfile

internal class PatientAgeTile(
    private val profile: PatientProfile
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        // ifBlank turns an empty or whitespace-only age, such as "" or "  ", into "-", so the tile
        // never shows an empty value.
        QuickProfileTile(title = "العمر", value = profile.age.ifBlank { "-" }, icon = Icons.Outlined.Cake, accent = CareColors.gold, modifier = itemModifier)
    }
}
