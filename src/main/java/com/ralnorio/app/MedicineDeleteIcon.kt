/*
 * Draws the delete action's outlined trash icon in the coral accent colour at 20 dp square, with
 * an Arabic content description for screen readers.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MedicineDeleteIcon() {
  // Modifier.size overrides the Material3 Icon default of 24 dp, so this glyph is smaller than the
  // edit icon, which keeps the default.
  Icon(Icons.Outlined.Delete, contentDescription = "حذف", tint = CareColors.coral, modifier = Modifier.size(20.dp))
}
