/*
 * Holds a patient's personal and medical details as an immutable value, every field a string
 * defaulting to empty.
 */
package com.ralnorio.app.data

data class PatientProfile(
    val name: String = "",
    val gender: String = "",
    val age: String = "",
    val weightKg: String = "",
    val heightCm: String = "",
    val diseaseType: String = "",
    val nationalId: String = "",
    val phone: String = "",
    val birthDate: String = "",
    val primaryDoctor: String = "",
    val notes: String = "",
)
