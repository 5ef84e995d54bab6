/*
 * Shows how many items wait to upload as a sync metric tile. The tint is primary only when the
 * count is exactly zero and coral otherwise, so a count of 3 shows "3" in coral.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun SyncUploadItemContent(
    viewModel: CareViewModel,
    itemModifier: Modifier,
) {
    SyncMetricTile(
        label = "بانتظار الرفع",
        value = viewModel.pendingSyncCount.toString(),
        icon = Icons.Outlined.CloudUpload,
        tint = if (viewModel.pendingSyncCount == 0) CareColors.primary else CareColors.coral,
        modifier = itemModifier,
    )
}
