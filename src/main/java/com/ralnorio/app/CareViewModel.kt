/*
 * Holds the care data the screens show and keeps it in step with a local store and a signed-in
 * account. Each add, update or delete replaces state with a copy, saves it through localStore,
 * queues an operation and starts a background pass. That pass sends queued operations while signed
 * in and removes each only after it succeeds. attach must run first: until then localStore is
 * null, so changes stay in memory, nothing is queued and the pending count reads 0. Signing in
 * with data already on the phone holds the queue until chooseSync merges that data into the
 * account or replaces it with the account's data.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.ralnorio.app.data.Appointment
import com.ralnorio.app.data.CareRepository
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.PendingOperation
import com.ralnorio.app.data.ReminderSettings
import com.ralnorio.app.data.ReportImage
import com.ralnorio.app.data.SymptomLog
import com.ralnorio.app.data.toAppointment
import com.ralnorio.app.data.toJson
import com.ralnorio.app.data.toMedicine
import com.ralnorio.app.data.toPatientProfile
import com.ralnorio.app.data.toReportImage
import com.ralnorio.app.data.toSymptomLog
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Server (web) client id of the app's Firebase project, asked for in Google's ID token. */
private const val GOOGLE_SERVER_CLIENT_ID = "rihlat-shifa-web.apps.googleusercontent.com"

/**
 * Items deleted on either side stay deleted; the rest are kept by id with the phone's copy winning,
 * symptom logs newest first, and the profile taken from the side that has one.
 */
internal fun mergeStates(
    cloud: CareState,
    cloudDeleted: Map<String, Set<String>>,
    local: CareState,
    localDeleted: Map<String, Set<String>>,
): CareState {
    // Local items come first in the joined list and distinctBy keeps the first item per id, while
    // the deleted ids of both sides are joined. Example: local medicines [A from the phone, B],
    // cloud [A from the account, C], with C deleted in the account, give [A from the phone, B].
    fun <T> merge(collection: String, localItems: List<T>, cloudItems: List<T>, id: (T) -> String): List<T> {
        val deleted = cloudDeleted[collection].orEmpty() + localDeleted[collection].orEmpty()
        return (localItems + cloudItems).distinctBy(id).filterNot { id(it) in deleted }
    }
    // The phone's profile is kept only when every required field is filled; otherwise the
    // account's profile is used, even if it is empty.
    return CareState(
        profile = if (hasRequiredPatientData(local.profile)) local.profile else cloud.profile,
        medicines = merge("medicines", local.medicines, cloud.medicines) { it.id },
        appointments = merge("appointments", local.appointments, cloud.appointments) { it.id },
        symptoms = merge("symptoms", local.symptoms, cloud.symptoms) { it.id }.sortedWith(SymptomLogNewestFirstComparator()),
        reports = sortedReports(merge("reports", local.reports, cloud.reports) { it.id }),
    )
}

class CareViewModel : ViewModel() {
    /**
     * Compose observes these, so screens redraw on each reassignment; state is only ever replaced
     * with a copy, never changed in place.
     */
    var state by mutableStateOf(CareState())
    var message by mutableStateOf("")
    /**
     * busy is set by sign-in, the sync choice, and cloud and account deletion, and cleared when
     * they end; sign-in refuses to start while it is true.
     */
    var busy by mutableStateOf(false)
    var savingAction by mutableStateOf("")
    var reminderSettings by mutableStateOf(ReminderSettings())
    var userEmail by mutableStateOf("")
    var isSignedIn by mutableStateOf(false)
    var pendingSyncCount by mutableStateOf(0)
    var activeReportUploadKey by mutableStateOf("")
    /**
     * Null until attach; every local save and enqueue goes through ?. and is skipped while it is
     * null.
     */
    var localStore by mutableStateOf<LocalCareStore?>(null)
    var driveFolderId by mutableStateOf("")

    private val repository by lazy { CareRepository() }
    /**
     * Serialises passes of syncPending, so two passes never send queued operations at the same
     * time; the second one reads the queue after the first has removed what it sent.
     */
    private val syncLock = Mutex()

    fun isBusy(): Boolean = busy

    /**
     * Uses the application context so the store does not hold on to a screen. It loads the data
     * and reminder settings, reads any signed-in user and counts the queue, and it must run before
     * anything else here touches localStore.
     */
    fun attach(context: Context) {
        val store = LocalCareStore(context.applicationContext)
        localStore = store
        state = store.loadState()
        reminderSettings = store.loadReminderSettings()
        readSignedInUser()
        refreshPendingSyncCount()
    }

    fun addMedicine(m: Medicine) = saveMedicine(m, "تمت إضافة الدواء.")

    fun updateMedicine(m: Medicine) = saveMedicine(m, "تم تحديث الدواء.")

    /**
     * Each delete removes the item here, saves the list, records the id as deleted and queues a
     * delete. The recorded id later keeps mergeStates from bringing the item back from the
     * account.
     */
    fun deleteMedicine(id: String) {
        state = state.copy(medicines = state.medicines.filter { it.id != id })
        localStore?.saveMedicines(state.medicines)
        queueDeletion("medicines", id, "تم حذف الدواء.")
    }

    fun addAppointment(a: Appointment) = saveAppointment(a, "تمت إضافة الموعد.")

    fun updateAppointment(a: Appointment) = saveAppointment(a, "تم تحديث الموعد.")

    fun deleteAppointment(id: String) {
        state = state.copy(appointments = state.appointments.filter { it.id != id })
        localStore?.saveAppointments(state.appointments)
        queueDeletion("appointments", id, "تم حذف الموعد.")
    }

    fun addSymptoms(symptoms: List<String>, severity: String, notes: String) {
        // Date and time are formatted in the phone's default time zone, for the same moment that
        // createdAt records.
        val now = Date()
        val log = SymptomLog(
            id = UUID.randomUUID().toString(),
            symptoms = symptoms,
            severity = severity,
            notes = notes,
            localDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now),
            localTime = SimpleDateFormat("HH:mm", Locale.US).format(now),
            createdAt = now.time,
        )
        saveSymptomLog(log, "تم تسجيل الأعراض.")
    }

    fun updateSymptoms(log: SymptomLog) {
        // An edit keeps the createdAt of the stored log with the same id; only when no such log
        // exists is the incoming value used.
        val createdAt = state.symptoms.firstOrNull { it.id == log.id }?.createdAt ?: log.createdAt
        saveSymptomLog(log.copy(createdAt = createdAt), "تم تحديث سجل الأعراض.")
    }

    fun deleteSymptoms(id: String) {
        state = state.copy(symptoms = state.symptoms.filter { it.id != id })
        localStore?.saveSymptoms(state.symptoms)
        queueDeletion("symptoms", id, "تم حذف سجل الأعراض.")
    }

    fun updateReport(r: ReportImage) {
        runSave("report", "تم تحديث التقرير.") {
            // The report with the same id is replaced where it stood, the list is re-sorted, and
            // the edit is queued as a "report" operation.
            state = state.copy(reports = sortedReports(state.reports.map { if (it.id == r.id) r else it }))
            localStore?.saveReports(state.reports)
            localStore?.enqueue("report", r.toJson())
        }
    }

    fun deleteReport(id: String) {
        state = state.copy(reports = state.reports.filter { it.id != id })
        localStore?.saveReports(state.reports)
        queueDeletion("reports", id, "تم حذف التقرير.")
    }

    fun saveProfile(profile: PatientProfile) {
        runSave("profile", "تم حفظ بيانات المريض.") {
            state = state.copy(profile = profile)
            localStore?.saveProfile(profile)
            localStore?.enqueue("profile", profile.toJson())
        }
    }

    /**
     * Cancelling a medicine's reminders before scheduling them again keeps alarms from the old
     * settings from staying behind; stopped medicines are neither cancelled nor rescheduled here.
     */
    fun saveReminderSettings(context: Context, settings: ReminderSettings) {
        localStore?.saveReminderSettings(settings)
        reminderSettings = settings
        scheduleWellnessReminders(context, settings, state.profile)
        state.medicines.filter { it.status != "stopped" }.forEach { medicine ->
            cancelMedicineReminders(context, medicine.id)
            scheduleMedicineReminders(context, medicine, settings, state.profile)
        }
        message = "تم حفظ إعدادات التذكير."
    }

    fun signInWithGoogle(context: Context) {
        if (busy) return
        busy = true
        message = "جاري تسجيل الدخول بحساب Google..."
        viewModelScope.launch {
            try {
                // setFilterByAuthorizedAccounts(false) lets the user pick any Google account on
                // the phone, not only one that has already signed in to this app.
                val option = GetGoogleIdOption.Builder()
                    .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
                val result = CredentialManager.create(context)
                    .getCredential(context, GetCredentialRequest(listOf(option)))
                val idToken = GoogleIdTokenCredential.createFrom(result.credential.data).idToken
                // The Google ID token is exchanged for a Firebase credential and awaited, so
                // readSignedInUser below sees the new user.
                FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
                readSignedInUser()
                val store = localStore
                // The phone's data goes to the account only after the user chooses (chooseSync).
                if (store != null && state != CareState()) {
                    // Any difference from an empty CareState counts as data on the phone. This
                    // flag stops syncPending from sending the queue until chooseSync clears it.
                    store.setSyncChoicePending(true)
                    message = "تم تسجيل الدخول. اختر هل ترفع بيانات هذا الهاتف إلى حسابك."
                } else {
                    // With nothing on the phone, the account's data replaces state directly and is
                    // saved locally.
                    state = repository.loadState()
                    store?.saveState(state)
                    message = "تم تسجيل الدخول واسترجاع بياناتك."
                }
            } catch (e: Exception) {
                // Any failure, the user closing the account chooser included, only sets this
                // message; busy is cleared in finally either way.
                message = "تعذر تسجيل الدخول الآن. حاول مرة أخرى."
            } finally {
                busy = false
            }
        }
    }

    fun chooseSync(uploadLocal: Boolean) {
        val store = localStore ?: return
        busy = true
        viewModelScope.launch {
            try {
                if (uploadLocal) {
                    // mergeStates gets the account's deleted ids and the phone's own, so an item
                    // deleted on either side stays out of the result.
                    val cloudDeleted = repository.loadDeletedIds()
                    state = mergeStates(repository.loadState(), cloudDeleted, state, store.deletedIds())
                    store.saveState(state)
                    // A queued save of an item the account deleted would bring it back; it is dropped.
                    store.pendingOperations().filter { operation ->
                        val collection = operation.type + "s"
                        // Operation types are singular and collection names plural. Example: a
                        // queued "medicine" save whose payload id is in cloudDeleted["medicines"]
                        // is removed, while delete operations are kept.
                        operation.type != "delete" && JSONObject(operation.payload).optString("id") in cloudDeleted[collection].orEmpty()
                    }.forEach { store.removePending(it.id) }
                    // The flag is cleared before syncPending runs; while it is set, syncPending
                    // skips the queue and only refreshes the count.
                    store.setSyncChoicePending(false)
                    syncPending()
                    message = "تم دمج بيانات هذا الهاتف مع حسابك."
                } else {
                    // Choosing the account's data throws away every queued change from this phone
                    // before the account's state replaces the local one.
                    store.clearPendingOperations()
                    state = repository.loadState()
                    store.saveState(state)
                    refreshPendingSyncCount()
                    message = "تم استرجاع بيانات حسابك."
                }
            } catch (e: Exception) {
                message = "تعذرت المزامنة الآن. حاول مرة أخرى."
            } finally {
                busy = false
            }
        }
    }

    suspend fun syncPending() {
        val store = localStore ?: return
        syncLock.withLock {
            // Nothing is sent while signed out or while the sync choice is pending, but the count
            // is still refreshed.
            if (repository.currentUser != null && !store.isSyncChoicePending()) {
                store.pendingOperations().forEach { operation ->
                    // A failed send stays queued for the next pass.
                    if (runCatching { send(operation) }.isSuccess) store.removePending(operation.id)
                }
            }
            refreshPendingSyncCount()
        }
    }

    fun refreshPendingSyncCount() {
        pendingSyncCount = localStore?.pendingOperations()?.size ?: 0
    }

    fun requestBackgroundSync() {
        // Runs on viewModelScope, so callers return at once and the pass is cancelled with the
        // view model.
        viewModelScope.launch { syncPending() }
    }

    fun deleteLocalData(context: Context) {
        // Reminders are cancelled from the current state before it is cleared, because afterwards
        // the items they belong to are gone.
        cancelAllReminders(context, state)
        localStore?.clearAll()
        state = CareState()
        reminderSettings = ReminderSettings()
        refreshPendingSyncCount()
        message = "تم حذف البيانات من هذا الهاتف."
    }

    fun deleteCloudData() {
        busy = true
        viewModelScope.launch {
            // runCatching turns the outcome into one of two messages, and busy is cleared on both
            // paths.
            message = runCatching { repository.deleteAllUserData() }
                .fold({ "تم حذف بياناتك من السحابة." }, { "تعذر حذف البيانات السحابية الآن. حاول مرة أخرى." })
            busy = false
        }
    }

    fun deleteAccount() {
        busy = true
        viewModelScope.launch {
            message = runCatching { repository.deleteAccount() }
                .fold({ "تم حذف الحساب وبياناته السحابية." }, { "تعذر حذف الحساب الآن. حاول مرة أخرى." })
            // Re-reading the user afterwards shows whether the account is still signed in, whether
            // the deletion worked or not.
            readSignedInUser()
            busy = false
        }
    }

    private fun readSignedInUser() {
        val user = repository.currentUser
        isSignedIn = user != null
        userEmail = user?.email.orEmpty()
    }

    private fun saveMedicine(m: Medicine, done: String) {
        runSave("medicine", done) {
            // An existing medicine is replaced in place, keeping the list order; a new one goes
            // first.
            state = state.copy(medicines = if (state.medicines.any { it.id == m.id }) state.medicines.map { if (it.id == m.id) m else it } else listOf(m) + state.medicines)
            localStore?.saveMedicines(state.medicines)
            localStore?.enqueue("medicine", m.toJson())
        }
    }

    private fun saveAppointment(a: Appointment, done: String) {
        runSave("appointment", done) {
            // An appointment, new or edited, always moves to the front; the appointments screen
            // sorts them by time anyway.
            state = state.copy(appointments = listOf(a) + state.appointments.filter { it.id != a.id })
            localStore?.saveAppointments(state.appointments)
            localStore?.enqueue("appointment", a.toJson())
        }
    }

    private fun saveSymptomLog(log: SymptomLog, done: String) {
        // The symptom screens wait on the "symptoms" prefix.
        runSave("symptoms", done) {
            state = state.copy(symptoms = (listOf(log) + state.symptoms.filter { it.id != log.id }).sortedWith(SymptomLogNewestFirstComparator()))
            localStore?.saveSymptoms(state.symptoms)
            localStore?.enqueue("symptom", log.toJson())
        }
    }

    /**
     * save runs at once on the caller's thread. After it, the count is refreshed before the
     * background pass starts, so the pending number includes the new operation.
     */
    private fun runSave(action: String, done: String, save: () -> Unit) {
        savingAction = action
        save()
        savingAction = ""
        refreshPendingSyncCount()
        requestBackgroundSync()
        message = done
    }

    private fun queueDeletion(collection: String, id: String, done: String) {
        localStore?.recordDeleted(collection, id)
        localStore?.enqueue("delete", JSONObject().put("collection", collection).put("id", id))
        refreshPendingSyncCount()
        requestBackgroundSync()
        message = done
    }

    /**
     * Each type maps to one repository call, and a delete picks its call from the collection
     * field. A type or collection not listed sends nothing and returns normally, so syncPending
     * removes that operation as sent.
     */
    private suspend fun send(operation: PendingOperation) {
        val payload = JSONObject(operation.payload)
        when (operation.type) {
            "profile" -> repository.saveProfile(payload.toPatientProfile())
            "medicine" -> repository.addMedicine(payload.toMedicine())
            "appointment" -> repository.addAppointment(payload.toAppointment())
            "symptom" -> repository.addSymptoms(payload.toSymptomLog())
            "report" -> repository.saveReport(payload.toReportImage())
            "delete" -> {
                val id = payload.optString("id")
                when (payload.optString("collection")) {
                    "medicines" -> repository.deleteMedicine(id)
                    "appointments" -> repository.deleteAppointment(id)
                    "symptoms" -> repository.deleteSymptoms(id)
                    "reports" -> repository.deleteReport(id)
                }
            }
        }
    }
}
