/*
 * Shows the user's email as a sync metric tile, or a fixed not-signed-in label when the email is
 * blank; the caller's modifier sets its layout.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun SyncEmailItemContent(
    viewModel: CareViewModel,
    itemModifier: Modifier,
) {
    SyncMetricTile(
        label = "البريد",
        value = viewModel.userEmail.ifBlank { "لم يتم الدخول" },
        icon = Icons.Outlined.Description,
        tint = CareColors.primaryDeep,
        modifier = itemModifier,
    )
}
