/*
 * Holds the shared launch helpers that ProfileTest also uses, and checks what MainActivity shows
 * on start. An empty store leads to onboarding with no tabs, a stored profile leads to the tab
 * bar, and a reminder intent carrying a target tab opens that tab. createEmptyComposeRule is used
 * because ActivityScenario, not the rule, launches the activity.
 */
package com.ralnorio.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.PatientProfile
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/**
 * Matches nodes whose semantics Role is Tab; counting them tells whether the tab bar is on screen.
 */
val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/**
 * A profile with every field filled, including primaryDoctor. ProfileTest compares stored profiles
 * against copies of it.
 */
val completeProfile = PatientProfile(
    name = "سارة أحمد", gender = "أنثى", age = "45", diseaseType = "سكري", nationalId = "1020304050",
    phone = "0500000000", birthDate = "1980-05-14", primaryDoctor = "د. خالد",
)

/** Starts MainActivity the way the launcher does, after [profile] (if any) was stored by a returning user. */
fun startApp(profile: PatientProfile? = null, intent: Intent? = null) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    // Only when a profile is given is it saved with the welcome guide dismissed; otherwise the
    // store stays empty and the app starts as a first-time user.
    profile?.let { LocalCareStore(context).apply { saveProfile(it); setWelcomeGuideDismissed(true) } }
    // Without an explicit intent, a plain intent for MainActivity is used.
    ActivityScenario.launch<MainActivity>(intent ?: Intent(context, MainActivity::class.java))
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun emptyStoreShowsOnboarding() {
        startApp()
        rule.onNodeWithText("ابدأ الآن").assertExists()
        rule.onNodeWithText("الدخول بحساب Google").assertExists()
        // Onboarding shows no tab nodes at all.
        rule.onAllNodes(isTab).assertCountEquals(0)
    }

    @Test fun storedProfileShowsTheEightTabs() {
        startApp(completeProfile)
        // Eight tabs are expected, one per AppTab entry, and each is then found by its title.
        rule.onAllNodes(isTab).assertCountEquals(8)
        AppTab.entries.forEach { rule.onNode(isTab and hasText(it.title)).assertExists() }
        rule.onNodeWithText("ابدأ الآن").assertDoesNotExist()
    }

    @Test fun reminderIntentOpensItsTab() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Adds EXTRA_TARGET_TAB with TARGET_TAB_SETTINGS to the launch intent, the same extra
        // ReminderTest sends to the receiver.
        startApp(completeProfile, Intent(context, MainActivity::class.java).putExtra(EXTRA_TARGET_TAB, TARGET_TAB_SETTINGS))
        rule.onNode(isTab and hasText(AppTab.Settings.title)).assertIsSelected()
    }
}
