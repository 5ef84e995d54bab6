/*
 * Tests CareRepository against Firestore under users/u1 after signing in with a token whose sub
 * claim is u1. It covers the profile round trip and the older key names it still reads, and how
 * loadState maps and orders each collection. It also covers the deletion ledger kept per
 * collection and the Drive id parser. Each test starts from a reset store. Some tests write
 * older-format documents straight through userRoot to check that they are read.
 */
package com.ralnorio.app.data

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CareRepositoryTest {
    private val firestore = FirebaseFirestore.getInstance()
    private val repository = CareRepository()
    /**
     * Document of the user the sign-in token names; tests write older-format data straight into
     * it.
     */
    private val userRoot get() = firestore.collection("users").document("u1")

    @Before
    fun signIn() {
        firestore.reset()
        // The token's middle part is the claims JSON in URL-safe Base64 without padding, naming
        // user u1 and an email.
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"u1","email":"p@example.com"}""".toByteArray())
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30.$claims.", null))
    }

    @Test
    fun profileIsSavedAndReadBackWithAlternateKeys() = runBlocking {
        // Right after reset, the profile reads back as all defaults.
        assertEquals(PatientProfile(), repository.loadProfile())
        val profile = PatientProfile("سارة", "أنثى", "42", "60", "165", "سكري", "1234", "0500", "1983-01-01", "د. علي", "لا شيء")
        repository.saveProfile(profile)
        assertEquals(profile, repository.loadProfile())

        // Older key names are written straight to the primary patient document, with age and
        // weight as numbers and height blank under both height keys.
        userRoot.collection("patients").document("primary").set(mapOf(
            "fullName" to "منى", "sex" to "أنثى", "age" to 51, "weight_kg" to 70.5, "height" to "", "heightCm" to "",
            "diagnosis" to "ضغط", "idNumber" to "99", "mobile" to "0555", "dob" to "1974-02-02", "doctorName" to "د. سمير",
            "description" to "ملاحظة"))
        // Each older key maps onto its current field, and the numbers come back as text: 51 and
        // 70.5.
        val older = PatientProfile("منى", "أنثى", "51", "70.5", "", "ضغط", "99", "0555", "1974-02-02", "د. سمير", "ملاحظة")
        assertEquals(older, repository.loadProfile())
        // The merge keeps the older keys, which the blank current ones fall through to.
        repository.saveProfile(PatientProfile(phone = "0511"))
        // Only age comes back blank; the other older values survive the blank save.
        assertEquals(older.copy(age = "", phone = "0511"), repository.loadProfile())
    }

    @Test
    fun loadStateReadsEveryCollectionWithItsOrder() = runBlocking {
        val dose = DoseRecord("d1", "taken", "2024-05-01", "08:00", 11)
        // No id is given, so the repository assigns one, which is checked as non-blank below.
        repository.addMedicine(Medicine(name = "ميتفورمين", timesPerDay = 2, intervalHours = 12, doseHistory = listOf(dose)))
        repository.addAppointment(Appointment(id = "a1", title = "مراجعة", reminderMinutes = 30))
        repository.addSymptoms(SymptomLog(id = "old", symptoms = listOf("صداع"), createdAt = 1))
        repository.addSymptoms(SymptomLog(id = "new", symptoms = listOf("دوخة", "غثيان"), severity = "شديد", createdAt = 2))
        // A symptoms document holding only an id; the expected list below leaves it out of the
        // loaded symptoms.
        userRoot.collection("symptoms").document("undated").set(mapOf("id" to "undated"))
        repository.saveReport(ReportImage(id = "r1", reportDate = "2024-01-01", createdAt = 5))
        repository.saveReport(ReportImage(id = "r2", title = "أشعة", reportDate = "2024-03-01", createdAt = 1,
            driveUrl = "https://drive.google.com/file/d/DriveFile_123/view"))
        repository.saveReport(ReportImage(id = "r3", reportDate = "2024-03-01", createdAt = 9, imageUrl = "content://local/1", localUri = "content://local/1"))
        // A report in the older format: name, type, date, webViewLink and an uploadedAt timestamp.
        userRoot.collection("reports").document("r4").set(mapOf("name" to "قديم", "type" to "وصفة", "date" to "2023-12-31",
            "webViewLink" to "https://drive.google.com/open?id=LegacyFile_9", "uploadedAt" to Timestamp(1_700_000_000, 0)))

        val state = repository.loadState()
        val medicine = state.medicines.single()
        assertTrue(medicine.id.isNotBlank())
        assertEquals(Medicine(id = medicine.id, name = "ميتفورمين", timesPerDay = 2, intervalHours = 12, doseHistory = listOf(dose)), medicine)
        assertEquals(listOf(Appointment(id = "a1", title = "مراجعة", reminderMinutes = 30)), state.appointments)
        // Symptoms come newest createdAt first.
        assertEquals(listOf("new", "old"), state.symptoms.map { it.id })
        assertEquals(listOf("دوخة", "غثيان"), state.symptoms[0].symptoms)
        // Reports run by reportDate, latest first; r3 leads r2 on the shared 2024-03-01 by its
        // larger createdAt, 9 over 1.
        assertEquals(listOf("r3", "r2", "r1", "r4"), state.reports.map { it.id })

        val drive = state.reports[1]
        assertEquals("DriveFile_123", drive.driveFileId)
        // The Drive id taken from the link yields a thumbnail URL with the w1200 size.
        assertEquals("https://drive.google.com/thumbnail?id=DriveFile_123&sz=w1200", drive.thumbnailUrl)
        assertEquals("content://local/1", state.reports[0].thumbnailUrl)
        // A report with a content image uses it as the thumbnail, and its localUri comes back
        // empty from the cloud.
        assertEquals("", state.reports[0].localUri)
        // Older keys map onto title, category, reportDate and driveUrl; the Drive id gives both
        // the image and thumbnail URLs, and the 1,700,000,000-second timestamp becomes createdAt
        // in milliseconds.
        assertEquals(ReportImage(id = "r4", title = "قديم", category = "وصفة", reportDate = "2023-12-31",
            thumbnailUrl = "https://drive.google.com/thumbnail?id=LegacyFile_9&sz=w1200",
            imageUrl = "https://drive.google.com/thumbnail?id=LegacyFile_9&sz=w1200",
            driveUrl = "https://drive.google.com/open?id=LegacyFile_9", driveFileId = "LegacyFile_9",
            createdAt = 1_700_000_000_000), state.reports[3])
    }

    @Test
    fun deletionsRemoveTheDocumentAndKeepOneLedgerEntryEach() = runBlocking<Unit> {
        repository.addMedicine(Medicine(id = "m1"))
        repository.deleteMedicine("m1")
        // A second delete of the same id still leaves a single ledger entry.
        repository.deleteMedicine("m1")
        // Deleting an id that was never stored still records it.
        repository.deleteSymptoms("s1")
        // A blank id records nothing, so no reports key appears in the ledger.
        repository.deleteReport("")
        assertEquals(emptyList<Medicine>(), repository.loadState().medicines)
        assertEquals(mapOf("medicines" to setOf("m1"), "symptoms" to setOf("s1")), repository.loadDeletedIds())

        FirebaseAuth.getInstance().signOut()
        // Signed out, reading the ledger throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.loadDeletedIds() } }
    }

    @Test
    fun driveFileIdIsFoundInItsThreeForms() {
        // Path form: the id follows /file/d/ and ends at the next slash.
        assertEquals("AbCdEfGhIj_-1", driveFileIdFromUrl("https://drive.google.com/file/d/AbCdEfGhIj_-1/view?usp=sharing"))
        // Query form: the id is the id parameter and ends before the fragment.
        assertEquals("AbCdEfGhIj2", driveFileIdFromUrl("https://drive.google.com/uc?export=view&id=AbCdEfGhIj2#x"))
        // API form: the id follows /drive/v3/files/ and ends before the query.
        assertEquals("AbCdEfGhIj3", driveFileIdFromUrl("https://www.googleapis.com/drive/v3/files/AbCdEfGhIj3?alt=media"))
        // A path id too short to be a Drive id falls through to the query form.
        assertEquals("AbCdEfGhIj4", driveFileIdFromUrl("https://drive.google.com/file/d/short?id=AbCdEfGhIj4"))
        // A URL with no Drive id, like an empty string, gives an empty id.
        assertEquals("", driveFileIdFromUrl("https://example.com/report.png"))
        assertEquals("", driveFileIdFromUrl(""))
    }
}
