/*
 * Holds one medicine and its dose schedule as an immutable value with defaults for every field.
 */
package com.ralnorio.app.data

/**
 * Defaults give one dose every 24 hours and status "active"; times and dates stay plain strings.
 */
data class Medicine(
    val id: String = "",
    val name: String = "",
    val dose: String = "",
    val time: String = "",
    val timing: String = "",
    val quantity: String = "",
    val timesPerDay: Int = 1,
    val startTime: String = "",
    val nextDoseTime: String = "",
    val intervalHours: Int = 24,
    val treatmentDays: Int = 0,
    val treatmentStartDate: String = "",
    val treatmentEndDate: String = "",
    val status: String = "active",
    val doseHistory: List<DoseRecord> = emptyList(),
)
