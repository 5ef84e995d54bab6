/*
 * Shows connection status as a sync metric tile. Both text and tint follow viewModel.isSignedIn:
 * primary when signed in, gold otherwise. The caller's modifier sets its layout.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun SyncStatusItemContent(
    viewModel: CareViewModel,
    itemModifier: Modifier,
) {
    SyncMetricTile(
        label = "الحالة",
        value = if (viewModel.isSignedIn) "متصل" else "غير متصل",
        icon = Icons.Outlined.AccountCircle,
        tint = if (viewModel.isSignedIn) CareColors.primary else CareColors.gold,
        modifier = itemModifier,
    )
}
