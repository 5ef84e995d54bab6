/*
 * Walks through onboarding and profile editing on screens built as lazy lists, then compares the
 * profile read back from LocalCareStore with the expected one. find scrolls the list until the
 * text is composed, and type and click build on it. Onboarding starts from an empty store; editing
 * starts from completeProfile through startApp.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.LocalCareStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun stored() = LocalCareStore(ApplicationProvider.getApplicationContext<Context>()).loadState().profile
    // The screens are lazy lists: an item is composed only once scrolled to, and a tall one is scrolled further.
    private fun find(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text).performScrollTo() }
    /**
     * Replaces the field's text rather than adding to it, so fields that already hold profile
     * values are overwritten.
     */
    private fun type(label: String, text: String) = find(label).performTextReplacement(text)
    private fun click(text: String) = find(text).performClick()

    @Test fun onboardingSavesTheProfileAndShowsTheTabs() {
        startApp()
        rule.onNodeWithText("ابدأ الآن").performClick()
        type("اسم المريض", "سارة أحمد")
        type("رقم الهوية", "1020304050")
        type("رقم الجوال", "0500000000")
        click("تاريخ الميلاد")
        rule.onNodeWithContentDescription("Switch to text input mode").performClick()
        // Only the text field inside the date dialog matches, not the form's own fields. 05141980
        // is typed as month, day and year and becomes 1980-05-14.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("05141980")
        rule.onNodeWithText("تأكيد").performClick()
        click("أنثى")
        // Saving stays disabled until a disease type is chosen.
        find("حفظ وإغلاق").assertIsNotEnabled()
        click("نوع المرض")
        rule.onNodeWithText("سكري").performClick()
        click("حفظ وإغلاق")
        rule.onNode(isTab and hasText(AppTab.Profile.title)).assertExists()
        // The age is filled in by the app, so it is taken from storage. The doctor was never
        // entered, so it is expected empty; every other field must match completeProfile.
        assertEquals(completeProfile.copy(age = stored().age, primaryDoctor = ""), stored())
        // The stored age comes from calculateAgeFromBirthDate on the entered birth date.
        assertEquals(calculateAgeFromBirthDate("1980-05-14"), stored().age)
    }

    @Test fun profileEditIsSavedAndShownInTheTiles() {
        startApp(completeProfile)
        rule.onNode(isTab and hasText(AppTab.Profile.title)).performClick()
        type("رقم الجوال", "0555555555")
        type("الطبيب المسؤول", "د. منى")
        click("حفظ بيانات المريض")
        rule.onNodeWithText("تم حفظ بيانات المريض").assertExists()
        rule.onNodeWithText("حسناً").performClick()
        // Dismissing the confirmation removes its message.
        rule.onNodeWithText("تم حفظ بيانات المريض").assertDoesNotExist()
        // Scrolls back to the first item, where the saved values are shown as tiles.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Excluding nodes with a set-text action skips the edit fields, so a match must be a
        // read-only tile showing the saved phone.
        rule.onNode(hasText("0555555555") and !hasSetTextAction()).assertExists()
        rule.onNode(hasText("د. منى") and !hasSetTextAction()).assertExists()
        assertEquals(completeProfile.copy(phone = "0555555555", primaryDoctor = "د. منى"), stored())
        // A name of only a space disables saving; a real name enables it again.
        type("اسم المريض", " ")
        find("حفظ بيانات المريض").assertIsNotEnabled()
        type("اسم المريض", "سارة")
        find("حفظ بيانات المريض").assertIsEnabled()
    }
}
