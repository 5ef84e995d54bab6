/*
 * Defines a composable lambda with a ColumnScope receiver that draws a centered card body. The
 * body is a white circular badge holding an outlined heart icon, followed by three centered lines
 * of text written as escaped Unicode. The body places its own full-width, padded Column with 12dp
 * spacing instead of laying out directly in the caller's column.
 */
package com.ralnorio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver type lets it be passed wherever ColumnScope content is expected, though
 * the body never uses the receiver.
 */
internal val CareCardContent: @Composable ColumnScope.() -> Unit = { Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Order matters: clip must come before background, so the white fill is painted
                // inside the circle rather than over the full 54dp square.
                Box(Modifier.size(54.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                    // contentDescription is null, so accessibility services treat the icon as
                    // decorative and skip it.
                    Icon(Icons.Outlined.Favorite, contentDescription = null, tint = CareColors.Coral, modifier = Modifier.size(28.dp))
                }
                Text("\u0635\u062F\u0642\u0629 \u062C\u0627\u0631\u064A\u0629", color = CareColors.Ink, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                // The lineHeight passed is the style's own bodyMedium value, so it repeats the
                // default rather than changing the spacing.
                Text("\u0647\u0630\u0627 \u0627\u0644\u062A\u0637\u0628\u064A\u0642 \u0635\u062F\u0642\u0629 \u062C\u0627\u0631\u064A\u0629 \u0639\u0646 \u0631\u0648\u062D \u0648\u0627\u0644\u062F\u062A\u064A\u060C \u0648\u0628\u0646\u064A\u0629 \u0634\u0641\u0627\u0621 \u0632\u0648\u062C\u062A\u064A.", color = CareColors.Ink, style = MaterialTheme.typography.bodyMedium, lineHeight = MaterialTheme.typography.bodyMedium.lineHeight, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                // Coral color and Bold weight set this line apart from the SemiBold Ink line above
                // it.
                Text("\u0627\u0644\u0644\u0647\u0645 \u0627\u0631\u062D\u0645 \u0648\u0627\u0644\u062F\u062A\u064A \u0631\u062D\u0645\u0629 \u0648\u0627\u0633\u0639\u0629\u060C \u0648\u0627\u0634\u0641\u0650 \u0632\u0648\u062C\u062A\u064A \u0634\u0641\u0627\u0621\u064B \u0644\u0627 \u064A\u063A\u0627\u062F\u0631 \u0633\u0642\u0645\u064B\u0627.", color = CareColors.Coral, style = MaterialTheme.typography.bodyMedium, lineHeight = MaterialTheme.typography.bodyMedium.lineHeight, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
            } }
