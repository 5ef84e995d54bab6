/*
 * Pairs an id and a type with a string payload, all three required.
 */
package com.ralnorio.app.data

data class PendingOperation(
    val id: String,
    val type: String,
    val payload: String,
)
