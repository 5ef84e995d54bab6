/*
 * Bold, primary-coloured cancel text for the medicine form, callable only within RowScope content
 * such as a button's row of children.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.MedicineFormCancelLabel() {
  Text("إلغاء", color = CareColors.primary, fontWeight = FontWeight.Bold)
}
