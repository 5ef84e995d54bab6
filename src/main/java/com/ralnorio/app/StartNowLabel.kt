/*
 * Supplies a RowScope composable lambda that draws a single extra-bold escaped Unicode label,
 * usable as Row-scoped slot content.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val StartNowLabel: @Composable RowScope.() -> Unit = { Text("\u0627\u0628\u062f\u0623 \u0627\u0644\u0622\u0646", fontWeight = FontWeight.ExtraBold) }
