/*
 * Provides a RowScope composable lambda that renders one extra-bold escaped Unicode label, shaped
 * to fit Row-scoped slots such as Material3 button content.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val NotificationsActivateLabel: @Composable RowScope.() -> Unit = { Text("\u062A\u0641\u0639\u064A\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062A", fontWeight = FontWeight.ExtraBold) }
