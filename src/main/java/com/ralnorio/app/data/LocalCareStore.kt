package com.ralnorio.app.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class LocalCareStore(context: Context) {
    private val prefs = context.getSharedPreferences("rihlat-shifa-local", Context.MODE_PRIVATE)

    // Each section prefers its own key and falls back to the legacy single "state" blob.
    fun loadState(): CareState {
        // Parsed on every load, even when every section has its own key. A malformed legacy blob
        // throws JSONException here.
        val legacyState = JSONObject(prefs.getString(KEY_LEGACY_STATE, "{}") ?: "{}")
        // Each section falls back independently. A section whose own key exists, even holding an
        // empty array, never reads the legacy blob.
        return CareState(
            profile = loadProfile() ?: legacyState.optJSONObject(KEY_PROFILE)?.toPatientProfile() ?: PatientProfile(),
            medicines = loadMedicines() ?: legacyState.optJSONArray(KEY_MEDICINES)?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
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
     * Writes every section and removes the legacy blob in one edit. After the first save,
     * loadState reads only the per-section keys.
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

    fun loadReminderSettings(): ReminderSettings =
        JSONObject(prefs.getString("reminder_settings", "{}") ?: "{}").toReminderSettings()

    fun saveReminderSettings(settings: ReminderSettings) {
        prefs.edit().putString("reminder_settings", settings.toJson().toString()).apply()
    }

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

    fun isSyncChoicePending(): Boolean =
        prefs.getBoolean("sync_choice_pending", false)

    fun setSyncChoicePending(pending: Boolean) {
        prefs.edit().putBoolean("sync_choice_pending", pending).apply()
    }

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

    /**
     * The queue is read, appended to and written back whole. Two enqueues in the same millisecond
     * still differ by the length suffix, for example "1700-0" and then "1700-1".
     */
    fun enqueue(type: String, payload: JSONObject) {
        val array = JSONArray(prefs.getString("pending", "[]") ?: "[]")
        array.put(
            JSONObject()
                .put("id", "${System.currentTimeMillis()}-${array.length()}")
                .put("type", type)
                .put("payload", payload.toString()),
        )
        prefs.edit().putString("pending", array.toString()).apply()
    }

    /**
     * Rebuilds the queue without every entry whose id matches. Entries that are not JSON objects
     * are dropped by pendingOperations, and missing fields come back as "".
     */
    fun removePending(id: String) {
        val array = JSONArray()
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

    /**
     * Also forgets recorded deletions and the pending sync choice, so all three reset together.
     */
    fun clearPendingOperations() {
        prefs.edit()
            .remove("pending")
            .remove(KEY_DELETED_IDS)
            .remove("sync_choice_pending")
            .apply()
    }

    fun recordDeleted(collection: String, itemId: String) {
        // Blank collections or ids are never recorded.
        if (collection.isBlank() || itemId.isBlank()) {
            return
        }

        val json = JSONObject(prefs.getString(KEY_DELETED_IDS, "{}") ?: "{}")
        // A set, so recording the same id twice stores it once.
        val ids = json.optJSONArray(collection)?.toStringSet()?.toMutableSet() ?: mutableSetOf()
        ids.add(itemId)
        json.put(collection, JSONArray(ids.toList()))
        prefs.edit().putString(KEY_DELETED_IDS, json.toString()).apply()
    }

    fun deletedIds(): Map<String, Set<String>> {
        val json = JSONObject(prefs.getString(KEY_DELETED_IDS, "{}") ?: "{}")
        return json.keys().asSequence().associateWith { collection ->
            json.optJSONArray(collection).toStringSet()
        }
    }

    /**
     * Removes everything in this file, including the dismissal flags, reminder settings and the
     * pending queue.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Returns null only when the key is absent, which lets loadState fall back to the legacy blob.
     */
    private fun loadProfile(): PatientProfile? =
        prefs.takeIf { it.contains(KEY_PROFILE) }
            ?.let { JSONObject(it.getString(KEY_PROFILE, "{}") ?: "{}") }
            ?.toPatientProfile()

    /**
     * Array entries that are not JSON objects are skipped rather than failing the whole list.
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

    private fun List<Medicine>.medicinesJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private fun List<Appointment>.appointmentsJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private fun List<SymptomLog>.symptomsJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private fun List<ReportImage>.reportsJson(): JSONArray =
        JSONArray(map { it.toJson() })

    private companion object {
        const val KEY_LEGACY_STATE = "state"
        const val KEY_PROFILE = "profile"
        const val KEY_MEDICINES = "medicines"
        const val KEY_APPOINTMENTS = "appointments"
        const val KEY_SYMPTOMS = "symptoms"
        const val KEY_REPORTS = "reports"
        const val KEY_DELETED_IDS = "deleted_ids"
    }
}
