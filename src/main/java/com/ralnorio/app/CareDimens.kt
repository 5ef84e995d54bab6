/*
 * Collects shared sizes in dp and rounded corner shapes, with lowercase aliases for three of them.
 */
package com.ralnorio.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object CareDimens {
    val SectionGap = 14.dp
    val FieldHeight = 58.dp
    val ButtonHeight = 54.dp
    val CompactButtonHeight = 48.dp
    val FieldShape = RoundedCornerShape(16.dp)
    val ButtonShape = RoundedCornerShape(16.dp)
    /**
     * JvmName keeps buttonHeight and ButtonHeight from both compiling to getButtonHeight.
     */
    @get:JvmName("buttonHeightAlias") val buttonHeight get() = ButtonHeight
    @get:JvmName("compactButtonHeightAlias") val compactButtonHeight get() = CompactButtonHeight
    @get:JvmName("buttonShapeAlias") val buttonShape get() = ButtonShape
}
