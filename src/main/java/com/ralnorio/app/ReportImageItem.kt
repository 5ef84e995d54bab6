/*
 * Draws one report's image as a fixed 82 dp square, cropped to fill it, for use inside a card's
 * column content.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.ralnorio.app.data.ReportImage

/** Thumbnail shown inside the report card. */
internal class ReportImageItem(
    private val report: ReportImage
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Crop scales the image uniformly until the square is covered and trims the overflow,
        // keeping its aspect ratio.
        ReportImageBox(
            report = report,
            modifier = Modifier.size(82.dp),
            contentScale = ContentScale.Crop,
        )
    }
}
