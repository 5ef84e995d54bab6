/*
 * Shows the welcome guide: a centred introductory paragraph in muted body text, then four
 * WelcomeGuideRow entries, each pairing an outlined icon with one instruction sentence. The rows
 * come in a fixed order: medicines, appointments, reports, then enabling sync later from settings.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun WelcomeGuideContent() {
  // spacedBy puts 12 dp only between adjacent children, not before the first child or after the
  // last.
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(
      "يساعدك التطبيق على تنظيم الأدوية، المواعيد، الأعراض، التقارير، والتذكيرات في مكان واحد وبطريقة سهلة.",
      color = CareColors.muted,
      textAlign = TextAlign.Center,
      lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
      style = MaterialTheme.typography.bodyMedium,
    )
    WelcomeGuideRow(Icons.Outlined.Medication, "أضف الدواء وحدد وقت البداية وعدد الأيام ليذكرك التطبيق في الموعد الصحيح.")
    WelcomeGuideRow(Icons.Outlined.CalendarMonth, "سجّل المواعيد المهمة واضبط التذكير قبلها.")
    WelcomeGuideRow(Icons.Outlined.Description, "ارفع التقارير والصور واحفظها مع ملاحظاتك.")
    WelcomeGuideRow(Icons.Outlined.CloudUpload, "فعّل المزامنة لاحقًا من الإعدادات إذا أردت حفظ البيانات على حساب Google.")
  }
}
