/*
 * Shows a preview row for a chosen report image inside the caller's column: a cropped thumbnail, a
 * caption with the upload source label, and a close button. The image comes from the uri
 * parameter, but the button writes only to the shared selectedUploadUri state, so hiding the
 * preview depends on the caller reacting to that state.
 */
package com.ralnorio.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Card content showing a preview of the selected report image with a button to clear it.
@Composable
internal fun ColumnScope.ReportsPreviewContent(
    uri: Uri,
    selectedUploadSource: MutableState<String>,
    selectedUploadUri: MutableState<Uri?>,
) {
        Row(Modifier.fillMaxWidth().padding(12.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterVertically) {
        // Coil loads the uri's string form asynchronously, and Crop fills the 86dp square by
        // trimming edges of non-square images.
        AsyncImage(
                uri.toString(),
                "معاينة التقرير",
            modifier = Modifier.size(86.dp),
            contentScale = ContentScale.Crop
        )
        // Weight 1f gives this column all width left after the thumbnail and button, so long
        // labels can't push the button out.
        Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start) {
        Text("الصورة جاهزة للتفاصيل", color = CareColors.Ink, fontWeight = FontWeight.ExtraBold)
        Text(selectedUploadSource.value, color = CareColors.Muted, style = MaterialTheme.typography.bodySmall)
        }
        // Only the uri is cleared, and selectedUploadSource keeps its last value.
        IconButton(onClick = { selectedUploadUri.value = null }) {
            Icon(
                Icons.Default.Close,
                null,
                tint = CareColors.Ink
            )
        }
        }
}
