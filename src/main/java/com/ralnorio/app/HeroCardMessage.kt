/*
 * Draws the stored message as white bodySmall text padded by 12 dp when invoke runs in a column
 * scope, such as a hero card's content. The scope argument itself is not read.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HeroCardMessage(
    private val message: String
) {

    @Composable
    fun invoke(card: ColumnScope) {
        Text(message, modifier = Modifier.padding(12.dp), color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}
