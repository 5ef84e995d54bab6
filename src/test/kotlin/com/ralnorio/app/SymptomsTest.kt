/*
 * Logs a custom symptom through the symptoms screen of MainActivity and checks it both on screen
 * and in LocalCareStore. The rule chain seeds a complete profile and nine older logs before the
 * activity starts. The test fills the form, reads the stored list back and compares on-screen
 * positions to check both the order and the cap on shown entries.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.CareState
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.data.SymptomLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class SymptomsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var context: Context

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            context = ApplicationProvider.getApplicationContext()
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val profile = PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1012345678", phone = "0500000000", birthDate = "1990-05-01")
            // Nine older logs, stored out of order.
            val old = listOf(4, 9, 1, 7, 2, 8, 3, 6, 5).map { SymptomLog(id = "s$it", symptoms = listOf("ألم $it"), severity = "خفيف", createdAt = it * 1000L) }
            // Each seeded log's createdAt is its number times 1000 ms, so s9 is the newest and s1
            // the oldest.
            LocalCareStore(context).saveState(CareState(profile = profile, symptoms = old))
        }
    }).around(compose)

    /**
     * Top edge of the node showing the text, in root coordinates; smaller means higher on screen.
     * fetchSemanticsNode fails unless exactly one node matches.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun customSymptomLoggedThroughTheScreenIsShownStoredAndListedNewestFirstEightAtMost() {
        compose.onNodeWithText("الأعراض").performScrollTo().performClick()
        compose.onNodeWithText("تسجيل عرض").performClick()
        // Before any symptom is chosen, the form shows the prompt to choose one first.
        compose.onNodeWithText("اختر العرض أولًا").assertExists()
        compose.onNodeWithText("العرض").performClick()
        // The free-text choice reveals the field for typing the symptom by hand.
        compose.onNodeWithText("عرض آخر").performScrollTo().performClick()
        compose.onNodeWithText("اكتب العرض يدويًا").performTextInput("طنين في الأذن")
        compose.onNodeWithText("شديد").performScrollTo().performClick()
        compose.onNodeWithText("ملاحظات عامة").performTextInput("بعد الجرعة")
        compose.onNodeWithText("حفظ العرض").performScrollTo().performClick()

        compose.onNodeWithText("طنين في الأذن").assertExists()
        compose.onNodeWithText("بعد الجرعة").assertExists()
        val stored = LocalCareStore(context).loadState().symptoms
        // The new log is first in storage, so saving puts it ahead of the older ones.
        val log = stored.first()
        assertEquals(listOf(listOf("طنين في الأذن"), "شديد", "بعد الجرعة"), listOf(log.symptoms, log.severity, log.notes))
        // The log's local date is the formatted day of its own createdAt.
        assertEquals(formatDateValue(log.createdAt), log.localDate)
        // The seeded logs follow by createdAt, newest first, not in the order they were saved.
        assertEquals(listOf(9, 8, 7, 6, 5, 4, 3, 2, 1).map { "s$it" }, stored.drop(1).map { it.id })

        // One new log plus s9 down to s3 makes eight entries; s2 and s1 would be the ninth and
        // tenth, so the screen lists eight at most, newest at the top.
        assertTrue(top("طنين في الأذن") < top("ألم 9") && top("ألم 9") < top("ألم 3"))
        compose.onNodeWithText("ألم 2").assertDoesNotExist()
        compose.onNodeWithText("ألم 1").assertDoesNotExist()
    }
}
