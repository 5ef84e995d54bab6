/*
 * Holds one appointment as stored in Firestore; every field has a default, so it can be built with
 * no arguments.
 */
package com.ralnorio.app.data

data class Appointment(
    val id: String = "",
    val title: String = "",
    val place: String = "",
    val date: String = "",
    val time: String = "",
    val type: String = "",
    val reminderMinutes: Int = 60
)
