/*
 * One symptom log entry, with a default for every field.
 */
package com.ralnorio.app.data

/**
 * Date and time are stored as separate strings.
 */
data class SymptomLog(
    val id: String = "",
    val symptoms: List<String> = emptyList(),
    val severity: String = "",
    val notes: String = "",
    val localDate: String = "",
    val localTime: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
