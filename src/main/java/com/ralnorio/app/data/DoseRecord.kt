/*
 * Records one dose event; createdAt defaults to the construction time in milliseconds.
 */
package com.ralnorio.app.data

data class DoseRecord(
    val id: String = "",
    val status: String = "",
    val localDate: String = "",
    val localTime: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
