/*
 * Bundles everything loadState reads for one user; each part defaults to empty.
 */
package com.ralnorio.app.data

data class CareState(
    val profile: PatientProfile = PatientProfile(),
    val medicines: List<Medicine> = emptyList(),
    val appointments: List<Appointment> = emptyList(),
    val symptoms: List<SymptomLog> = emptyList(),
    val reports: List<ReportImage> = emptyList()
)
