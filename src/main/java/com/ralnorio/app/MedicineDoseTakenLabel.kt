package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.MedicineDoseTakenLabel() {
  // Bold taken-dose label. The RowScope receiver means it can only be called inside a Row-scoped
  // slot.
  Text("تم أخذ الجرعة", fontWeight = FontWeight.Bold)
}
