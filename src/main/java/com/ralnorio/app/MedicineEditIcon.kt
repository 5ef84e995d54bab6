/*
 * Outlined edit icon tinted in the primary colour, left at Icon's default size, with an Arabic
 * content description for accessibility services.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MedicineEditIcon() {
  Icon(Icons.Outlined.Edit, contentDescription = "تعديل الدواء", tint = CareColors.primary)
}
