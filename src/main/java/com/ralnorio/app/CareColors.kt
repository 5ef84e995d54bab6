/*
 * Holds the app's shared palette as Color constants, plus lowercase getters that return some of
 * the same colors under second names.
 */
package com.ralnorio.app

import androidx.compose.ui.graphics.Color

object CareColors {
    /**
     * Each literal reads 0xAARRGGBB, and the leading FF makes every color here fully opaque.
     */
    val Ink = Color(0xFF20272B)
    val Muted = Color(0xFF66747A)
    val Canvas = Color(0xFFF8F5F7)
    val Card = Color(0xFFFFFFFF)
    // Deep teal.
    val Primary = Color(0xFF0F7C86)
    val PrimaryDeep = Color(0xFF4D3F75)
    val Coral = Color(0xFFD94F7B)
    val Mint = Color(0xFFE9F7F6)
    val SoftMint = Color(0xFFE4F4F3)
    val SoftCoral = Color(0xFFFFE5EE)
    val Line = Color(0xFFE3DDE4)
    val Gold = Color(0xFFC99223)
    val Lavender = Color(0xFFF0EAF7)
    val Ribbon = Color(0xFFE85D8B)
    /**
     * JvmName renames each alias getter because ink and Ink would both compile to getInk and clash
     * on the JVM, and the aliases only forward without storing a copy.
     */
    @get:JvmName("inkAlias") val ink get() = Ink
    @get:JvmName("mutedAlias") val muted get() = Muted
    @get:JvmName("primaryAlias") val primary get() = Primary
    @get:JvmName("primaryDeepAlias") val primaryDeep get() = PrimaryDeep
    @get:JvmName("coralAlias") val coral get() = Coral
    @get:JvmName("softMintAlias") val softMint get() = SoftMint
    @get:JvmName("lineAlias") val line get() = Line
    @get:JvmName("goldAlias") val gold get() = Gold
}
