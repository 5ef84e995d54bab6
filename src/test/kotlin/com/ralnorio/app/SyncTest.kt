/*
 * Checks how the phone's queued changes reach the cloud through CareViewModel and CareRepository.
 * Each test starts signed out with the cloud reset. Tests sign in with a Google credential made
 * from FakeGoogleCredentialProvider's ID token. They cover: a medicine added on screen and
 * uploaded after signing in from settings; a merge in which a deletion on either side removes the
 * other side's copy; a failed write that keeps the change queued; and a signed-out sync that sends
 * nothing.
 */
package com.ralnorio.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.ralnorio.app.data.CareRepository
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.Medicine
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.stubs.FakeGoogleCredentialProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shared cloud instance; its reset() and writeFailure set the conditions each test runs under.
     */
    private val cloud = FirebaseFirestore.getInstance()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every test starts signed out, with the cloud reset and the credential service marked
     * unavailable.
     */
    @Before fun reset() {
        FirebaseAuth.getInstance().signOut()
        cloud.reset()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    /**
     * Signs in directly, without the UI, using a Google credential built from the ID token
     * idTokenFor returns for the fixed account, with no access token.
     */
    private fun signIn() = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
        FakeGoogleCredentialProvider.run { idTokenFor(SUB, EMAIL, NAME) }, null))

    /**
     * The set of medicine ids the cloud holds for the signed-in user, read through a fresh
     * repository.
     */
    private fun cloudMedicineIds() = runBlocking { CareRepository().loadState().medicines.map { it.id }.toSet() }

    /**
     * Drains the main looper up to 500 times with 10 ms sleeps in between, about five seconds in
     * all, and stops once the model is no longer busy. On timeout it returns quietly and the next
     * assertion fails.
     */
    private fun waitWhileBusy(model: CareViewModel) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.busy) return
            Thread.sleep(10)
        }
    }

    @Test fun signInFromSettingsSendsAMedicineAddedOnThePhone() {
        val profile = PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1012345678", phone = "0500000000", birthDate = "1990-05-01")
        LocalCareStore(context).saveState(CareState(profile = profile))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("الأدوية").performClick()
        compose.onNodeWithText("إضافة دواء").performClick()
        compose.onNodeWithText("اسم الدواء").performTextInput("أموكسيسيلين")
        compose.onNodeWithText("الكمية، مثال: حبة واحدة أو 5 مل").performTextInput("حبة واحدة")
        compose.onNodeWithText("بداية أول جرعة").performScrollTo().performClick()
        compose.onNodeWithText("تأكيد").performClick()
        // Clears the days field before typing, so 5 replaces the value already there instead of
        // being appended to it.
        compose.onNodeWithText("عدد أيام العلاج").performTextClearance()
        compose.onNodeWithText("عدد أيام العلاج").performTextInput("5")
        compose.onNodeWithText("حفظ الدواء").performScrollTo().performClick()

        compose.onNodeWithText("الإعدادات").performScrollTo().performClick()
        // Matches a node with the given count whose sibling is the awaiting-upload label.
        val waiting = { count: String -> hasText(count) and hasAnySibling(hasText("بانتظار الرفع")) }
        // The medicine added while signed out is the one item waiting.
        compose.onNode(waiting("1")).assertExists()
        compose.onNodeWithText("تسجيل الدخول بحساب Google").performScrollTo().performClick()
        // After sign-in the screen asks whether to upload the phone's data; the test waits up to
        // 10 s for that prompt.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("نعم، ارفعها")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("نعم، ارفعها").performClick()
        // The waiting count drops to 0 once the upload finishes.
        compose.waitUntil(10_000) { compose.onAllNodes(waiting("0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(FakeGoogleCredentialProvider.EMAIL).assertExists()
        compose.onNodeWithText("متصل").assertExists()
        assertEquals(listOf("أموكسيسيلين"), runBlocking { CareRepository().loadState().medicines.map { it.name } })
    }

    /**
     * The cloud gets kept, deletedOnPhone and a deletion entry for deletedInCloud. The signed-out
     * phone adds deletedInCloud, then adds and deletes deletedOnPhone. After the merge, each
     * side's deletion removes the other side's copy, leaving only kept in both places.
     */
    @Test fun deletionOnEitherSideWinsOverTheOtherSidesCopy() {
        signIn()
        runBlocking {
            CareRepository().run {
                addMedicine(Medicine(id = "kept", name = "سحابي"))
                addMedicine(Medicine(id = "deletedOnPhone", name = "ب"))
                deleteMedicine("deletedInCloud")
            }
        }
        // Signed out, the view model's edits below stay on the phone, queued.
        FirebaseAuth.getInstance().signOut()
        val model = CareViewModel().apply { attach(context) }
        model.addMedicine(Medicine(id = "deletedInCloud", name = "ج"))
        model.addMedicine(Medicine(id = "deletedOnPhone", name = "ب"))
        model.deleteMedicine("deletedOnPhone")

        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        model.signInWithGoogle(context)
        waitWhileBusy(model)
        assertEquals(FakeGoogleCredentialProvider.EMAIL, model.userEmail)
        // Sign-in stops at a pending choice; nothing merges until chooseSync is called.
        assertTrue(model.localStore!!.isSyncChoicePending())

        model.chooseSync(true)
        waitWhileBusy(model)
        assertEquals(listOf("kept"), model.state.medicines.map { it.id })
        assertEquals(setOf("kept"), cloudMedicineIds())
        // Nothing is left queued after the merge.
        assertEquals(0, model.pendingSyncCount)
    }

    @Test fun aFailingSendStaysQueued() {
        signIn()
        val model = CareViewModel().apply { attach(context) }
        // With writeFailure set, the cloud write fails, and the medicine must stay queued.
        cloud.writeFailure = IllegalStateException("offline")
        model.addMedicine(Medicine(id = "m1", name = "دواء"))
        runBlocking { model.syncPending() }
        assertEquals(1, model.pendingSyncCount)

        // Once writes succeed again, the same queued item is sent and leaves the queue.
        cloud.writeFailure = null
        runBlocking { model.syncPending() }
        assertEquals(0, model.pendingSyncCount)
        assertEquals(setOf("m1"), cloudMedicineIds())
    }

    @Test fun nothingIsSentWhileSignedOut() {
        val model = CareViewModel().apply { attach(context) }
        model.addMedicine(Medicine(id = "m1", name = "دواء"))
        // Signed out, syncPending sends nothing and the item stays queued.
        runBlocking { model.syncPending() }
        assertEquals(1, model.pendingSyncCount)
        // Sign-in comes only after syncPending, so the empty cloud shows the earlier pass sent
        // nothing.
        signIn()
        assertEquals(emptySet<String>(), cloudMedicineIds())
    }
}
