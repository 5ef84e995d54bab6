package com.ralnorio.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.DoseRecord
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.ReportImage
import com.ralnorio.app.data.toJson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Dates are stored as "yyyy-MM-dd" and times as 24-hour "HH:mm", always with Latin digits.
private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }

private fun timeFormat() = SimpleDateFormat("HH:mm", Locale.US).apply { isLenient = false }

/** Minutes since midnight of an "HH:mm" time, or null when the text is not such a time. */
internal fun timeOfDayMinutes(time: String): Int? {
    val parts = time.trim().split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull()
    val minute = parts.getOrNull(1)?.toIntOrNull()
    if (parts.size != 2 || hour == null || minute == null || hour !in 0..23 || minute !in 0..59) return null
    return hour * 60 + minute
}

/** The "HH:mm" value of a number of minutes since midnight. */
internal fun timeValueOfMinutes(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)

/**
 * A medicine's dose times of the day, as minutes since midnight: timesPerDay doses (1 to 4) from
 * startTime, intervalHours apart; none when startTime is not a time.
 */
internal fun doseMinutesOfDay(startTime: String, timesPerDay: Int, intervalHours: Int): List<Int> {
    val start = timeOfDayMinutes(startTime) ?: return emptyList()
    return (0 until timesPerDay.coerceIn(1, 4)).map { (start + it * intervalHours * 60) % (24 * 60) }
}

/** "13:05" becomes "1:05 م" and "00:30" becomes "12:30 ص"; text that is not a time comes back unchanged. */
fun formatTimeForDisplay(time: String): String {
    val minutes = timeOfDayMinutes(time) ?: return time
    val hour = minutes / 60
    val hour12 = if (hour % 12 == 0) 12 else hour % 12
    return "$hour12:" + (minutes % 60).toString().padStart(2, '0') + if (hour < 12) " ص" else " م"
}

@JvmName("formatTimeForDisplayOf")
fun String.formatTimeForDisplay(): String = formatTimeForDisplay(this)

/** Local calendar date of an epoch time. */
fun formatDateValue(millis: Long): String = dateFormat().format(millis)

@JvmName("formatDateValueOf")
fun Long.formatDateValue(): String = formatDateValue(this)

/** The date picker reports the picked day as UTC midnight, so it is read back in UTC. */
fun formatDatePickerValue(value: Long): String =
    dateFormat().apply { timeZone = TimeZone.getTimeZone("UTC") }.format(value)

/** Local midnight of a "yyyy-MM-dd" date, or null when the text is not such a date. */
internal fun dateValueMillis(value: String): Long? =
    runCatching { dateFormat().parse(value.trim())?.time }.getOrNull()

/** Whole years since the birth date; "" for a blank, invalid or future date. */
fun calculateAgeFromBirthDate(birthDate: String): String {
    val birth = Calendar.getInstance().apply { timeInMillis = dateValueMillis(birthDate) ?: return "" }
    val today = Calendar.getInstance()
    var years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
    // The birthday has not come yet this year.
    if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) ||
        (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))
    ) {
        years--
    }
    return if (years < 0) "" else years.toString()
}

/** The last day of a treatment of [days] days that starts on [startDate] (today when blank or invalid). */
fun calculateTreatmentEndDate(startDate: String, days: Int): String {
    val calendar = Calendar.getInstance()
    dateValueMillis(startDate)?.let { calendar.timeInMillis = it }
    calendar.add(Calendar.DAY_OF_YEAR, days - 1)
    return formatDateValue(calendar.timeInMillis)
}

/** The onboarding form can be saved once the patient's identity and condition are filled. */
fun hasRequiredPatientData(profile: PatientProfile): Boolean =
    listOf(profile.name, profile.nationalId, profile.phone, profile.birthDate, profile.gender, profile.diseaseType)
        .all { it.isNotBlank() }

/** Local epoch time of the appointment's date and time, or null when either cannot be read. */
fun appointmentMillis(a: Appointment): Long? =
    runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { isLenient = false }
            .parse(a.date.trim() + " " + a.time.trim())?.time
    }.getOrNull()

/** Adds a "taken" or "missed" entry stamped with the current local date and time. */
fun Medicine.withDoseRecord(status: String): Medicine {
    val now = System.currentTimeMillis()
    val record = DoseRecord(
        id = UUID.randomUUID().toString(),
        status = status,
        localDate = formatDateValue(now),
        localTime = timeFormat().format(now),
        createdAt = now
    )
    return copy(doseHistory = doseHistory + record)
}

/** Newest report date first; reports of the same date newest added first. */
fun sortedReports(reports: List<ReportImage>): List<ReportImage> =
    reports.sortedWith(compareByDescending<ReportImage> { it.reportDate }.thenByDescending { it.createdAt })

/** The same picked image with the same details gives the same key, so a repeated tap is recognised. */
fun reportUploadKey(uri: Uri, title: String, category: String, reportDate: String, notes: String): String =
    listOf(uri.toString(), title, category, reportDate, notes).joinToString("|")

fun CareState.toExportJson(): JSONObject = JSONObject()
    .put("profile", profile.toJson())
    .put("medicines", JSONArray(medicines.map { it.toJson() }))
    .put("appointments", JSONArray(appointments.map { it.toJson() }))
    .put("symptoms", JSONArray(symptoms.map { it.toJson() }))
    .put("reports", JSONArray(reports.map { it.toJson() }))

/** Copies the picked image into filesDir/reports/<id>.jpg; throws when the image cannot be read. */
fun copyReportImageToAppStorage(context: Context, uri: Uri, id: String): Uri {
    val file = File(File(context.filesDir, "reports").apply { mkdirs() }, "$id.jpg")
    requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
        file.outputStream().use { input.copyTo(it) }
    }
    return Uri.fromFile(file)
}

/** Adds a copy of the image to the phone's Pictures; throws when the gallery refuses it. */
fun saveReportImageToGallery(context: Context, uri: Uri, title: String) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$title-${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RihlatShifa")
        }
    }
    val target = requireNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
    requireNotNull(resolver.openOutputStream(target)).use { output ->
        requireNotNull(resolver.openInputStream(uri)).use { it.copyTo(output) }
    }
}
