/*
 * Shows row content made of a gold cloud-upload icon, a 6 dp gap and bold gold text that contains
 * pendingDriveReportsCount. Because it is a RowScope extension, it can only be called inside a
 * Row.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ReportsPendingUploadLabel(
    pendingDriveReportsCount: Int
) {
    Icon(Icons.Outlined.CloudUpload, null, tint = CareColors.gold)
    Spacer(Modifier.size(6.dp))
    // The count is put into the text as it is, so a zero count still shows the message.
    Text(
        text = "محاولة حفظ $pendingDriveReportsCount تقرير سحابيًا",
        color = CareColors.gold,
        fontWeight = FontWeight.Bold
    )
}
