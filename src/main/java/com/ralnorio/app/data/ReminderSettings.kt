/*
 * Immutable reminder preferences with a default for every field.
 */
package com.ralnorio.app.data

/**
 * Meal times are held as plain strings, not parsed time values.
 */
data class ReminderSettings(
    val waterEnabled: Boolean = true,
    val breakfastTime: String = "08:30",
    val lunchTime: String = "13:30",
    val dinnerTime: String = "19:30",
    val importance: String = "high",
    val medicineFollowUpEnabled: Boolean = true,
    val medicineFollowUpMinutes: Int = 15
)
