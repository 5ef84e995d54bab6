/*
 * Bundles a hydration amount in milliliters and cups with display text.
 */
package com.ralnorio.app

data class HydrationTarget(
    val milliliters: Int,
    val cups: Int,
    val displayText: String,
    val note: String
)
