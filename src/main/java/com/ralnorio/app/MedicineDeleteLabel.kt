/*
 * Bold coral delete text; the RowScope receiver means it can only be called inside row content,
 * such as a button's content slot.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.MedicineDeleteLabel() {
  Text("حذف", color = CareColors.coral, fontWeight = FontWeight.Bold)
}
