/*
 * Keeps one signed-in user's care data in Firestore under users/<uid>: the primary patient
 * profile, medicines, appointments, symptom logs and report images. Saves map each model to fields
 * by hand, give a blank id a random UUID and merge into the document. Deletes write a tombstone to
 * the deletion ledger before removing the document. Reads use tolerant mappers that accept older
 * field names and parse Drive file ids out of stored URLs.
 */
package com.ralnorio.app.data

import java.net.URLDecoder
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.UUID

// Extracts a Google Drive file id from a share link, an "id=" query or a Drive API URL; empty if none is found.
internal fun driveFileIdFromUrl(url: String): String {
    // The three patterns are tried in order and the first candidate that survives sanitizing wins,
    // so open?id=1AbCdEfGhIj yields 1AbCdEfGhIj.
    if (url.isBlank()) return ""

    val fromFilePath = Regex("drive\\.google\\.com/file/d/([^/?#&]+)")
    fromFilePath.find(url)?.groupValues?.getOrNull(1)?.sanitizeDriveFileId()?.let { return it }

    val fromQuery = Regex("[?&]id=([^&#]+)")
    fromQuery.find(url)?.groupValues?.getOrNull(1)?.sanitizeDriveFileId()?.let { return it }

    // Also matches API paths such as /drive/v3/files/<id>?alt=media.
    val fromApi = Regex("/drive/v3/files/([^?/#&]+)")
    fromApi.find(url)?.groupValues?.getOrNull(1)?.sanitizeDriveFileId()?.let { return it }

    return ""
}

// URL-decodes and trims the candidate; returns null unless it looks like a Drive file id.
private fun String.sanitizeDriveFileId(): String? {
    // A malformed percent sequence makes decode throw, and the raw text is then kept.
    val decoded = runCatching { URLDecoder.decode(this, "UTF-8") }.getOrDefault(this)
    val cleaned = decoded.trim().trim('"', '\'', ' ', '\n', '\r', '\t')
    // Fewer than 10 characters, or any character outside letters, digits, underscore and hyphen,
    // gives null and lets the caller try its next pattern.
    return if (cleaned.matches(Regex("[A-Za-z0-9_-]{10,}"))) cleaned else null
}

class CareRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    val currentUser: FirebaseUser? get() = auth.currentUser
    /**
     * Evaluated on each access, so every call targets the user signed in now; with nobody signed
     * in, requireNotNull throws before any Firestore work.
     */
    private val userRoot: DocumentReference get() = firestore.collection("users").document(requireNotNull(currentUser).uid)

    suspend fun saveProfile(profile: PatientProfile) {
        // One fixed document holds the profile, and merge keeps stored fields that the map does
        // not list.
        userRoot.collection("patients").document("primary").set(profile.toFirestoreMap(), SetOptions.merge()).await()
    }

    suspend fun loadProfile(): PatientProfile {
        val snap = userRoot.collection("patients").document("primary").get().await()
        // Mapped by hand so documents using older field names such as fullName or dob still load.
        return snap.toPatientProfileCompat()
    }

    suspend fun addMedicine(medicine: Medicine) {
        // The copy carries the new id so the stored id field matches the document id.
        val id = medicine.id.ifBlank { UUID.randomUUID().toString() }
        userRoot.collection("medicines").document(id).set(medicine.copy(id = id).toFirestoreMap(), SetOptions.merge()).await()
    }

    suspend fun addAppointment(appointment: Appointment) {
        val id = appointment.id.ifBlank { UUID.randomUUID().toString() }
        userRoot.collection("appointments").document(id).set(appointment.copy(id = id).toFirestoreMap(), SetOptions.merge()).await()
    }

    suspend fun addSymptoms(symptomLog: SymptomLog) {
        val id = symptomLog.id.ifBlank { UUID.randomUUID().toString() }
        userRoot.collection("symptoms").document(id).set(symptomLog.copy(id = id).toFirestoreMap(), SetOptions.merge()).await()
    }


    suspend fun saveReport(report: ReportImage) {
        val id = report.id.ifBlank { UUID.randomUUID().toString() }
        userRoot.collection("reports").document(id).set(report.copy(id = id).toFirestoreMap(), SetOptions.merge()).await()
    }

    suspend fun deleteMedicine(id: String) {
        // Awaiting the tombstone first means a failed ledger write leaves the document untouched,
        // while a failed delete still leaves the removal recorded.
        markDeleted("medicines", id)
        userRoot.collection("medicines").document(id).delete().await()
    }

    suspend fun deleteAppointment(id: String) {
        markDeleted("appointments", id)
        userRoot.collection("appointments").document(id).delete().await()
    }

    suspend fun deleteSymptoms(id: String) {
        markDeleted("symptoms", id)
        userRoot.collection("symptoms").document(id).delete().await()
    }


    suspend fun deleteReport(id: String) {
        markDeleted("reports", id)
        userRoot.collection("reports").document(id).delete().await()
    }

    /** يحذف بيانات المستخدم من Firestore دون حذف حساب Firebase نفسه. */
    suspend fun deleteAllUserData() {
        // Deleting a Firestore document does not remove its subcollections, so each listed
        // subcollection is emptied explicitly.
        val collections = listOf(
            "patients",
            "settings",
            "medicines",
            "appointments",
            "symptoms",
            "reports",
            DELETIONS_COLLECTION,
            "notificationTokens"
        )
        collections.forEach { name ->
            val docs = userRoot.collection(name).get().await()
            // Documents are deleted one at a time; if one throws, the rest stay in place.
            docs.documents.forEach { doc -> doc.reference.delete().await() }
        }
        userRoot.delete().await()
    }

    /** يحذف بيانات المريض ثم حساب Firebase. */
    suspend fun deleteAccount() {
        // Runs while currentUser is still set, because userRoot needs its uid.
        deleteAllUserData()
        requireNotNull(currentUser).delete().await()
    }

    suspend fun loadState(): CareState {
        val profile = loadProfile()
        // Mapped directly with toObjects, so stored field names must match the model properties.
        val meds = userRoot.collection("medicines").get().await().toObjects(Medicine::class.java)
        val appts = userRoot.collection("appointments").get().await().toObjects(Appointment::class.java)
        // Firestore sorts newest first and leaves out documents that lack createdAt.
        val symptoms = userRoot.collection("symptoms")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .get().await()
            .toObjects(SymptomLog::class.java)
        val reports = userRoot.collection("reports").get().await()
            .documents
            .map { it.toReportImageCompat() }
            .sortedWith(compareByDescending<ReportImage> { it.reportDate }.thenByDescending { it.createdAt })
        return CareState(profile, meds, appts, symptoms, reports)
    }

    /**
     * يقرأ سجلات الحذف من Firestore. يُرجع خريطة `collection -> Set<itemId>` تمثّل
     * العناصر المحذوفة.
     */
    suspend fun loadDeletedIds(): Map<String, Set<String>> {
        val snap = userRoot.collection(DELETIONS_COLLECTION).get().await()
        // Entries (medicines, a), (medicines, b) and (appointments, c) give {medicines={a, b},
        // appointments={c}}; blank item ids and blank collection names are dropped.
        return snap.documents
            .groupBy { it.getString("collection").orEmpty() }
            .mapValues { (_, docs) -> docs.mapNotNull { it.getString("itemId") }.filter { it.isNotBlank() }.toSet() }
            .filterKeys { it.isNotBlank() }
    }

    private suspend fun markDeleted(collection: String, itemId: String) {
        if (itemId.isBlank()) return
        // Keyed as collection-itemId, e.g. medicines-abc, so deleting the same item twice
        // overwrites one entry with a fresh deletedAt.
        userRoot.collection(DELETIONS_COLLECTION).document("$collection-$itemId").set(
            mapOf(
                "collection" to collection,
                "itemId" to itemId,
                "deletedAt" to System.currentTimeMillis()
            )
        ).await()
    }

    private fun ReportImage.toFirestoreMap(): Map<String, Any?> {
        val resolvedFileId = driveFileId.ifBlank { driveFileIdFromUrl(driveUrl).ifBlank { driveFileIdFromUrl(imageUrl) } }
        // Without a Drive id, the display URL is the first non-blank of thumbnailUrl, imageUrl,
        // imageData and driveUrl.
        var displayUrl = thumbnailUrl.ifBlank { imageUrl }.ifBlank { imageData }.ifBlank { driveUrl }
        // A resolved id, whether stored or parsed from driveUrl or imageUrl, replaces the display
        // URL with the Drive thumbnail form, e.g. id abc123XYZ_- becomes
        // thumbnail?id=abc123XYZ_-&sz=w1200.
        if (resolvedFileId.isNotBlank()) displayUrl = "https://drive.google.com/thumbnail?id=$resolvedFileId&sz=w1200"
        // driveUrl and driveFileId are also written under webViewLink and fileId, names the read
        // mapper accepts; localUri is always stored empty.
        return mapOf(
            "id" to id,
            "title" to title,
            "category" to category,
            "reportDate" to reportDate,
            "notes" to notes,
            "imageData" to imageData,
            "thumbnailUrl" to displayUrl,
            "imageUrl" to imageUrl.ifBlank { displayUrl },
            "driveUrl" to driveUrl,
            "webViewLink" to driveUrl,
            "driveFileId" to resolvedFileId,
            "fileId" to resolvedFileId,
            "localUri" to "",
            "createdAt" to createdAt,
            "updatedAt" to System.currentTimeMillis()
        )
    }

    private fun PatientProfile.toFirestoreMap() = mapOf(
        "name" to name,
        "gender" to gender,
        "age" to age,
        "weightKg" to weightKg,
        "heightCm" to heightCm,
        "diseaseType" to diseaseType,
        "nationalId" to nationalId,
        "phone" to phone,
        "birthDate" to birthDate,
        "primaryDoctor" to primaryDoctor,
        "notes" to notes,
        "updatedAt" to System.currentTimeMillis()
    )

    private fun Medicine.toFirestoreMap() = mapOf(
        "id" to id,
        "name" to name,
        "dose" to dose,
        "time" to time,
        "timing" to timing,
        "quantity" to quantity,
        "timesPerDay" to timesPerDay,
        "startTime" to startTime,
        "nextDoseTime" to nextDoseTime,
        "intervalHours" to intervalHours,
        "treatmentDays" to treatmentDays,
        "treatmentStartDate" to treatmentStartDate,
        "treatmentEndDate" to treatmentEndDate,
        "status" to status,
        "doseHistory" to doseHistory,
        "updatedAt" to System.currentTimeMillis()
    )

    private fun Appointment.toFirestoreMap() = mapOf(
        "id" to id,
        "title" to title,
        "place" to place,
        "date" to date,
        "time" to time,
        "type" to type,
        "reminderMinutes" to reminderMinutes,
        "updatedAt" to System.currentTimeMillis()
    )

    private fun SymptomLog.toFirestoreMap() = mapOf(
        "id" to id,
        "symptom" to symptoms.joinToString("، "),
        "symptoms" to symptoms,
        "severity" to severity,
        "notes" to notes,
        "localDate" to localDate,
        "localTime" to localTime,
        "createdAt" to createdAt,
        "updatedAt" to System.currentTimeMillis()
    )

    private fun DocumentSnapshot.toPatientProfileCompat(): PatientProfile {
        // A missing document gives a default profile, so a new user loads empty fields.
        if (!exists()) return PatientProfile()
        return PatientProfile(
            name = firstString("name", "fullName", "patientName"),
            gender = firstString("gender", "sex"),
            age = firstString("age"),
            weightKg = firstString("weightKg", "weight", "weight_kg"),
            heightCm = firstString("heightCm", "height", "height_cm"),
            diseaseType = firstString("diseaseType", "disease", "diagnosis"),
            nationalId = firstString("nationalId", "idNumber", "national_id"),
            phone = firstString("phone", "mobile", "phoneNumber"),
            birthDate = firstString("birthDate", "dateOfBirth", "dob"),
            primaryDoctor = firstString("primaryDoctor", "doctor", "doctorName"),
            notes = firstString("notes", "description")
        )
    }

    private fun DocumentSnapshot.toReportImageCompat(): ReportImage {
        // When imageUrl is blank, the inline imageData serves as the legacy URL.
        val legacyImageUrl = firstString("imageUrl", "imageData")
        val base64Data = firstString("imageData")
        val displayUrl = firstString(
            "thumbnailUrl", "previewUrl", "thumbUrl", "thumbnailLink"
        ).ifBlank { legacyImageUrl.ifBlank { base64Data } }
        val driveUrl = firstString("driveUrl", "webViewLink", "fileUrl", "url").ifBlank { legacyImageUrl }
        // Stored keys win; otherwise the id is parsed from driveUrl, then the legacy URL, then the
        // display URL.
        val driveFileId = firstString("driveFileId", "fileId").ifBlank {
            driveFileIdFromUrl(driveUrl).ifBlank { driveFileIdFromUrl(legacyImageUrl).ifBlank { driveFileIdFromUrl(displayUrl) } }
        }
        // Same rewrite as on save, so old documents read back in the form new ones are written.
        val normalizedDisplayUrl = if (driveFileId.isNotBlank()) "https://drive.google.com/thumbnail?id=$driveFileId&sz=w1200" else displayUrl
        return ReportImage(
            id = firstString("id").ifBlank { id },
            title = firstString("title", "name", "fileName").ifBlank { "صورة تقرير" },
            category = firstString("category", "type").ifBlank { "تقرير طبي" },
            reportDate = firstString("reportDate", "date", "localDate"),
            notes = firstString("notes", "description"),
            imageData = base64Data,
            thumbnailUrl = normalizedDisplayUrl,
            imageUrl = legacyImageUrl.ifBlank { normalizedDisplayUrl },
            driveUrl = driveUrl,
            driveFileId = driveFileId,
            localUri = if (driveFileId.isBlank() && base64Data.isBlank()) firstString("localUri") else "",
            createdAt = firstMillis("createdAt", "updatedAt", "uploadedAt")
        )
    }

    private fun DocumentSnapshot.firstString(vararg keys: String): String {
        for (key in keys) {
            // Blank strings move on to the next key; a number returns its toString, so Long 42
            // gives "42" and Double 70.5 gives "70.5"; other types are skipped.
            when (val value = get(key)) {
                is String -> if (value.isNotBlank()) return value
                is Number -> return value.toString()
            }
        }
        return ""
    }

    private fun DocumentSnapshot.firstMillis(vararg keys: String): Long {
        for (key in keys) {
            when (val value = get(key)) {
                is Number -> return value.toLong()
                is Timestamp -> return value.toDate().time
            }
        }
        return System.currentTimeMillis()
    }

    private companion object {
        /** مجموعة دفتر الحذف. */
        const val DELETIONS_COLLECTION = "_deletions"
    }
}
