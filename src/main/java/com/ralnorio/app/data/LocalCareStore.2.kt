package com.ralnorio.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun PatientProfile.toJson(): JSONObject = JSONObject()
    .put("name", name)
    .put("gender", gender)
    .put("age", age)
    .put("weightKg", weightKg)
    .put("heightCm", heightCm)
    .put("diseaseType", diseaseType)
    .put("nationalId", nationalId)
    .put("phone", phone)
    .put("birthDate", birthDate)
    .put("primaryDoctor", primaryDoctor)
    .put("notes", notes)

/**
 * Every field is read with optString, so a missing key becomes an empty string.
 */
internal fun JSONObject.toPatientProfile(): PatientProfile = PatientProfile(
    name = optString("name"),
    gender = optString("gender"),
    age = optString("age"),
    weightKg = optString("weightKg"),
    heightCm = optString("heightCm"),
    diseaseType = optString("diseaseType"),
    nationalId = optString("nationalId"),
    phone = optString("phone"),
    birthDate = optString("birthDate"),
    primaryDoctor = optString("primaryDoctor"),
    notes = optString("notes")
)

internal fun Medicine.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("dose", dose)
    .put("time", time)
    .put("timing", timing)
    .put("quantity", quantity)
    .put("timesPerDay", timesPerDay)
    .put("startTime", startTime)
    .put("nextDoseTime", nextDoseTime)
    .put("intervalHours", intervalHours)
    .put("treatmentDays", treatmentDays)
    .put("treatmentStartDate", treatmentStartDate)
    .put("treatmentEndDate", treatmentEndDate)
    .put("status", status)
    .put("doseHistory", JSONArray(doseHistory.map { it.toJson() }))

/**
 * Missing numeric keys fall back to one dose a day every 24 hours with no fixed treatment length,
 * and a missing status reads as "active". A missing "doseHistory" yields an empty list.
 */
internal fun JSONObject.toMedicine(): Medicine = Medicine(
    id = optString("id"),
    name = optString("name"),
    dose = optString("dose"),
    time = optString("time"),
    timing = optString("timing"),
    quantity = optString("quantity"),
    timesPerDay = optInt("timesPerDay", 1),
    startTime = optString("startTime"),
    nextDoseTime = optString("nextDoseTime"),
    intervalHours = optInt("intervalHours", 24),
    treatmentDays = optInt("treatmentDays", 0),
    treatmentStartDate = optString("treatmentStartDate"),
    treatmentEndDate = optString("treatmentEndDate"),
    status = optString("status", "active"),
    doseHistory = optJSONArray("doseHistory")?.toList { it.toDoseRecord() }.orEmpty()
)

@Throws(JSONException::class)
internal fun DoseRecord.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("status", status)
    .put("localDate", localDate)
    .put("localTime", localTime)
    .put("createdAt", createdAt)

/**
 * A record saved without "createdAt" gets the current time at each load, so its timestamp is not
 * stable across reads and sorts as newest.
 */
internal fun JSONObject.toDoseRecord(): DoseRecord = DoseRecord(
    id = optString("id"),
    status = optString("status"),
    localDate = optString("localDate"),
    localTime = optString("localTime"),
    createdAt = optLong("createdAt", System.currentTimeMillis())
)

internal fun ReminderSettings.toJson(): JSONObject = JSONObject()
    .put("waterEnabled", waterEnabled)
    .put("breakfastTime", breakfastTime)
    .put("lunchTime", lunchTime)
    .put("dinnerTime", dinnerTime)
    .put("importance", importance)
    .put("medicineFollowUpEnabled", medicineFollowUpEnabled)
    .put("medicineFollowUpMinutes", medicineFollowUpMinutes)

/**
 * Each missing key takes its own default, so JSON saved before a setting existed still loads with
 * reminders and medicine follow-up switched on.
 */
internal fun JSONObject.toReminderSettings(): ReminderSettings = ReminderSettings(
    waterEnabled = optBoolean("waterEnabled", true),
    breakfastTime = optString("breakfastTime", "08:30"),
    lunchTime = optString("lunchTime", "13:30"),
    dinnerTime = optString("dinnerTime", "19:30"),
    importance = optString("importance", "high"),
    medicineFollowUpEnabled = optBoolean("medicineFollowUpEnabled", true),
    medicineFollowUpMinutes = optInt("medicineFollowUpMinutes", 15)
)

internal fun Appointment.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("place", place)
    .put("date", date)
    .put("time", time)
    .put("type", type)
    .put("reminderMinutes", reminderMinutes)

/**
 * A missing "reminderMinutes" defaults to 60.
 */
internal fun JSONObject.toAppointment(): Appointment = Appointment(
    id = optString("id"),
    title = optString("title"),
    place = optString("place"),
    date = optString("date"),
    time = optString("time"),
    type = optString("type"),
    reminderMinutes = optInt("reminderMinutes", 60)
)

internal fun SymptomLog.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("symptoms", JSONArray(symptoms))
    .put("severity", severity)
    .put("notes", notes)
    .put("localDate", localDate)
    .put("localTime", localTime)
    .put("createdAt", createdAt)

/**
 * A missing "symptoms" array yields an empty list.
 */
internal fun JSONObject.toSymptomLog(): SymptomLog = SymptomLog(
    id = optString("id"),
    symptoms = optJSONArray("symptoms").toStringList(),
    severity = optString("severity"),
    notes = optString("notes"),
    localDate = optString("localDate"),
    localTime = optString("localTime"),
    createdAt = optLong("createdAt", System.currentTimeMillis())
)

internal fun ReportImage.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("category", category)
    .put("reportDate", reportDate)
    .put("notes", notes)
    .put("imageData", imageData)
    .put("thumbnailUrl", thumbnailUrl)
    .put("imageUrl", imageUrl)
    .put("driveUrl", driveUrl)
    .put("driveFileId", driveFileId)
    .put("localUri", localUri)
    .put("createdAt", createdAt)

/**
 * Like dose records, a missing "createdAt" becomes the load time. Every absent string field reads
 * back as an empty string, not null.
 */
internal fun JSONObject.toReportImage(): ReportImage = ReportImage(
    id = optString("id"),
    title = optString("title"),
    category = optString("category"),
    reportDate = optString("reportDate"),
    notes = optString("notes"),
    imageData = optString("imageData"),
    thumbnailUrl = optString("thumbnailUrl"),
    imageUrl = optString("imageUrl"),
    driveUrl = optString("driveUrl"),
    // Falls back to the "fileId" key when "driveFileId" is blank.
    driveFileId = optString("driveFileId").ifBlank { optString("fileId") },
    localUri = optString("localUri"),
    createdAt = optLong("createdAt", System.currentTimeMillis())
)

/**
 * Keeps blank entries and order, so an array like ["a", "", "a"] returns all three. Non-string
 * values come back as their string form.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { index -> optString(index) }
}

/**
 * Entries that are not JSON objects, or that the parser maps to null, are dropped, so the result
 * can be shorter than the array.
 */
private fun <T> JSONArray?.toList(parser: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        optJSONObject(index)?.let(parser)
    }
}

/**
 * Unlike toStringList, blanks are dropped and duplicates collapse: ["a", "", "a"] gives {"a"}.
 */
internal fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return (0 until length()).mapNotNull { index ->
        optString(index).takeIf { it.isNotBlank() }
    }.toSet()
}
