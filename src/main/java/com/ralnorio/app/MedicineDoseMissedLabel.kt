/*
 * Bold coral Arabic text that marks a missed dose; like the other labels, it can only be called
 * from RowScope content.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.MedicineDoseMissedLabel() {
  Text("فاتت الجرعة", color = CareColors.coral, fontWeight = FontWeight.Bold)
}
