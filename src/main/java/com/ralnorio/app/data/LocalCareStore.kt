/*
 * Persists a patient's care data, reminder settings, onboarding flags and a queue of pending sync
 * operations as JSON strings and booleans in one private SharedPreferences file. Care data is
 * split across one key per section. loadState reads each section from its own key and, only when
 * that key is absent, from an older combined object under "state"; saveState writes every section
 * and drops that combined object. The top-level extension functions convert each model to and from
 * JSONObject, filling absent fields with defaults. Pending operations and deleted ids are kept as
 * whole JSON documents that each change reads, edits and writes back through apply().
 */
package com.ralnorio.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONException

class LocalCareStore(context: Context) {
    /**
     * Every key of this class lives in this one file, so clearAll removes sections, settings,
     * flags, the queue and deleted ids together.
     */
    private val prefs = context.getSharedPreferences("rihlat-shifa-local", Context.MODE_PRIVATE)

    // Each section prefers its own key and falls back to the legacy single "state" blob.
    fun loadState(): CareState {
        // The combined object is parsed up front even when every section has its own key, and a
        // stored string that is not valid JSON makes the JSONObject constructor throw
        // JSONException. Example: with "medicines" saved separately but "appointments" only inside
        // "state", medicines come from their own key and appointments from the combined object.
        val legacyState = JSONObject(prefs.getString(KEY_LEGACY_STATE, "{}") ?: "{}")
        return CareState(
            profile = loadProfile() ?: legacyState.optJSONObject(KEY_PROFILE)?.toPatientProfile() ?: PatientProfile(),
            medicines = loadMedicines() ?: legacyState.optJSONArray(KEY_MEDICINES)?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        // Array elements that are not objects give null from optJSONObject and are
                        // skipped, so a list can come back shorter than the stored array.
                        array.optJSONObject(index)?.toMedicine()?.let(::add)
                    }
                }
            } ?: emptyList(),
            appointments = loadAppointments() ?: legacyState.optJSONArray(KEY_APPOINTMENTS)?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toAppointment()?.let(::add)
                    }
                }
            } ?: emptyList(),
            symptoms = loadSymptoms() ?: legacyState.optJSONArray(KEY_SYMPTOMS)?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toSymptomLog()?.let(::add)
                    }
                }
            } ?: emptyList(),
            reports = loadReports() ?: legacyState.optJSONArray(KEY_REPORTS)?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toReportImage()?.let(::add)
                    }
                }
            } ?: emptyList(),
        )
    }

    /**
     * Writes all five sections and removes "state" in the same edit, so after this call loadState
     * never falls back to the combined object; apply() updates memory at once and writes to disk
     * in the background.
     */
    fun saveState(state: CareState) {
        prefs.edit()
            .putString(KEY_PROFILE, state.profile.toJson().toString())
            .putString(KEY_MEDICINES, state.medicines.medicinesJson().toString())
            .putString(KEY_APPOINTMENTS, state.appointments.appointmentsJson().toString())
            .putString(KEY_SYMPTOMS, state.symptoms.symptomsJson().toString())
            .putString(KEY_REPORTS, state.reports.reportsJson().toString())
            .remove(KEY_LEGACY_STATE)
            .apply()
    }

    /**
     * Writes only one section and leaves "state" in place, so sections without their own key still
     * load from the combined object.
     */
    fun saveProfile(profile: PatientProfile) {
        prefs.edit().putString(KEY_PROFILE, profile.toJson().toString()).apply()
    }

    fun saveMedicines(medicines: List<Medicine>) {
        prefs.edit().putString(KEY_MEDICINES, medicines.medicinesJson().toString()).apply()
    }

    fun saveAppointments(appointments: List<Appointment>) {
        prefs.edit().putString(KEY_APPOINTMENTS, appointments.appointmentsJson().toString()).apply()
    }

    fun saveSymptoms(symptoms: List<SymptomLog>) {
        prefs.edit().putString(KEY_SYMPTOMS, symptoms.symptomsJson().toString()).apply()
    }

    fun saveReports(reports: List<ReportImage>) {
        prefs.edit().putString(KEY_REPORTS, reports.reportsJson().toString()).apply()
    }

    /**
     * With no stored value the string "{}" is parsed, so every field takes its default from
     * toReminderSettings.
     */
    fun loadReminderSettings(): ReminderSettings =
        JSONObject(prefs.getString("reminder_settings", "{}") ?: "{}").toReminderSettings()

    fun saveReminderSettings(settings: ReminderSettings) {
        prefs.edit().putString("reminder_settings", settings.toJson().toString()).apply()
    }

    /**
     * Both dismissal flags read false until set, and clearAll resets them to false.
     */
    fun isMedicalDisclaimerDismissed(): Boolean =
        prefs.getBoolean("medical_disclaimer_dismissed", false)

    fun setMedicalDisclaimerDismissed(dismissed: Boolean) {
        prefs.edit().putBoolean("medical_disclaimer_dismissed", dismissed).apply()
    }

    fun isWelcomeGuideDismissed(): Boolean =
        prefs.getBoolean("welcome_guide_dismissed", false)

    fun setWelcomeGuideDismissed(dismissed: Boolean) {
        prefs.edit().putBoolean("welcome_guide_dismissed", dismissed).apply()
    }

    /**
     * Also reads false after clearPendingOperations, which removes this key.
     */
    fun isSyncChoicePending(): Boolean =
        prefs.getBoolean("sync_choice_pending", false)

    fun setSyncChoicePending(pending: Boolean) {
        prefs.edit().putBoolean("sync_choice_pending", pending).apply()
    }

    /**
     * Each queued entry keeps its payload as a JSON string, not a nested object; non-object
     * elements are skipped and a missing field reads as an empty string.
     */
    fun pendingOperations(): List<PendingOperation> {
        val array = JSONArray(prefs.getString("pending", "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    PendingOperation(
                        id = item.optString("id"),
                        type = item.optString("type"),
                        payload = item.optString("payload"),
                    ),
                )
            }
        }
    }

    fun enqueue(type: String, payload: JSONObject) {
        val array = JSONArray(prefs.getString("pending", "[]") ?: "[]")
        // The id joins the current time in milliseconds with the queue length before this entry is
        // added; for example, with two entries already queued at time 1000 the id is "1000-2".
        array.put(
            JSONObject()
                .put("id", "${System.currentTimeMillis()}-${array.length()}")
                .put("type", type)
                .put("payload", payload.toString()),
        )
        prefs.edit().putString("pending", array.toString()).apply()
    }

    fun removePending(id: String) {
        val array = JSONArray()
        // Rebuilds the queue from every entry whose id differs from the given one, so all entries
        // sharing that id are dropped and an unknown id writes back the queue unchanged.
        pendingOperations()
            .filterNot { it.id == id }
            .forEach { operation ->
                array.put(
                    JSONObject()
                        .put("id", operation.id)
                        .put("type", operation.type)
                        .put("payload", operation.payload),
                )
            }
        prefs.edit().putString("pending", array.toString()).apply()
    }

    fun clearPendingOperations() {
        // Besides the queue, this removes the deleted-id record and the sync-choice flag, so
        // afterwards deletedIds() is empty and isSyncChoicePending() reads false.
        prefs.edit()
            .remove("pending")
            .remove(KEY_DELETED_IDS)
            .remove("sync_choice_pending")
            .apply()
    }

    fun recordDeleted(collection: String, itemId: String) {
        // A blank collection or item id writes nothing.
        if (collection.isBlank() || itemId.isBlank()) {
            return
        }

        val json = JSONObject(prefs.getString(KEY_DELETED_IDS, "{}") ?: "{}")
        // Ids are held as a set, so recording the same id twice stores it once, and blank entries
        // already stored are dropped when read back through toStringSet. Example:
        // {"medicines":["a"]} plus recordDeleted("medicines", "a") stays {"medicines":["a"]}.
        val ids = json.optJSONArray(collection)?.toStringSet()?.toMutableSet() ?: mutableSetOf()
        ids.add(itemId)
        json.put(collection, JSONArray(ids.toList()))
        prefs.edit().putString(KEY_DELETED_IDS, json.toString()).apply()
    }

    fun deletedIds(): Map<String, Set<String>> {
        val json = JSONObject(prefs.getString(KEY_DELETED_IDS, "{}") ?: "{}")
        // Every key of the stored object becomes a collection; a value that is not an array turns
        // into an empty set through the null-tolerant toStringSet.
        return json.keys().asSequence().associateWith { collection ->
            json.optJSONArray(collection).toStringSet()
        }
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Returns null only when the key is absent, which tells loadState to use the combined object;
     * a stored "{}" yields a profile with every field empty rather than null.
     */
    private fun loadProfile(): PatientProfile? =
        prefs.takeIf { it.contains(KEY_PROFILE) }
            ?.let { JSONObject(it.getString(KEY_PROFILE, "{}") ?: "{}") }
            ?.toPatientProfile()

    /**
     * Same rule as loadProfile: an absent key gives null, while a stored empty array gives an
     * empty list that loadState keeps without falling back.
     */
    private fun loadMedicines(): List<Medicine>? =
        prefs.takeIf { it.contains(KEY_MEDICINES) }
            ?.let { JSONArray(it.getString(KEY_MEDICINES, "[]") ?: "[]") }
            ?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toMedicine()?.let(::add)
                    }
                }
            }

    private fun loadAppointments(): List<Appointment>? =
        prefs.takeIf { it.contains(KEY_APPOINTMENTS) }
            ?.let { JSONArray(it.getString(KEY_APPOINTMENTS, "[]") ?: "[]") }
            ?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toAppointment()?.let(::add)
                    }
                }
            }

    private fun loadSymptoms(): List<SymptomLog>? =
        prefs.takeIf { it.contains(KEY_SYMPTOMS) }
            ?.let { JSONArray(it.getString(KEY_SYMPTOMS, "[]") ?: "[]") }
            ?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toSymptomLog()?.let(::add)
                    }
                }
            }

    private fun loadReports(): List<ReportImage>? =
        prefs.takeIf { it.contains(KEY_REPORTS) }
            ?.let { JSONArray(it.getString(KEY_REPORTS, "[]") ?: "[]") }
            ?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toReportImage()?.let(::add)
                    }
                }
            }

    /**
     * Each element becomes one JSONObject through its toJson extension, and JSONArray wraps them
     * in list order.
     */
    private fun List<Medicine>.medicinesJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private fun List<Appointment>.appointmentsJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private fun List<SymptomLog>.symptomsJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private fun List<ReportImage>.reportsJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private companion object {
        // Key of the combined object, read only as a fallback by loadState and removed by
        // saveState.
        const val KEY_LEGACY_STATE = "state"
        const val KEY_PROFILE = "profile"
        const val KEY_MEDICINES = "medicines"
        const val KEY_APPOINTMENTS = "appointments"
        const val KEY_SYMPTOMS = "symptoms"
        const val KEY_REPORTS = "reports"
        // Holds one JSON object that maps a collection name to an array of deleted item ids.
        const val KEY_DELETED_IDS = "deleted_ids"
    }
}

/**
 * Every profile field is written under a key of the same name, and toPatientProfile reads the same
 * keys back.
 */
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
 * optString gives an empty string for a missing key, so an empty object produces a profile with
 * every field empty.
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

/**
 * doseHistory is nested as an array of objects built by DoseRecord.toJson.
 */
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
 * Missing numbers and status take defaults: one dose per day, a 24-hour interval, zero treatment
 * days and status "active". Example: {"id":"m1"} loads with timesPerDay 1, intervalHours 24 and
 * status "active".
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

/**
 * The annotation exposes JSONException from the put calls as a checked exception to Java callers.
 */
@Throws(JSONException::class)
internal fun DoseRecord.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("status", status)
    .put("localDate", localDate)
    .put("localTime", localTime)
    .put("createdAt", createdAt)

/**
 * A record without createdAt receives the time of loading, so that value differs between loads
 * until the record is saved again.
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
 * Defaults apply per field: water and medicine follow-up reminders on, meals at 08:30, 13:30 and
 * 19:30, importance "high" and a 15-minute follow-up.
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
 * reminderMinutes defaults to 60 when absent.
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

/**
 * The symptoms list is stored as a JSON array of strings and read back by toStringList.
 */
internal fun SymptomLog.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("symptoms", JSONArray(symptoms))
    .put("severity", severity)
    .put("notes", notes)
    .put("localDate", localDate)
    .put("localTime", localTime)
    .put("createdAt", createdAt)

internal fun JSONObject.toSymptomLog(): SymptomLog = SymptomLog(
    id = optString("id"),
    symptoms = optJSONArray("symptoms").toStringList(),
    severity = optString("severity"),
    notes = optString("notes"),
    localDate = optString("localDate"),
    localTime = optString("localTime"),
    createdAt = optLong("createdAt", System.currentTimeMillis())
)

/**
 * All image fields, including imageData, go into the same object and so into the "reports"
 * preference string.
 */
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
 * Unlike toStringSet, this keeps blank strings and duplicates in their order; a null array gives
 * an empty list.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { index -> optString(index) }
}

/**
 * Elements that are not objects, and objects the parser maps to null, are left out.
 */
private fun <T> JSONArray?.toList(parser: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        optJSONObject(index)?.let(parser)
    }
}

/**
 * Drops blank strings and duplicates, so ["a", "", "a"] becomes {"a"}; a null array gives an empty
 * set.
 */
internal fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return (0 until length()).mapNotNull { index ->
        optString(index).takeIf { it.isNotBlank() }
    }.toSet()
}
