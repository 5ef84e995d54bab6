/*
 * Saves scanned reports through MainActivity's reports screen and checks the copy uploaded to a
 * local DriveServer, whose address is put in DriveUploader.baseUrl before launch. The outer rule
 * starts the server, stores a profile and stops the server afterwards. Uploads run asynchronously,
 * so the tests wait on stored state. They also cover a failed upload kept as a pending operation
 * and retried from the screen, and two concurrent runs of UploadReportToDriveJob for the same
 * image.
 */
package com.ralnorio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralnorio.app.data.DriveUploader
import com.ralnorio.app.data.LocalCareStore
import com.ralnorio.app.data.PatientProfile
import com.ralnorio.app.stubs.DriveServer
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var context: Context
    private lateinit var server: DriveServer
    /**
     * 3000 bytes filled from their index, so an uploaded copy can be compared byte for byte.
     */
    private val image = ByteArray(3000) { (it * 7).toByte() }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            context = ApplicationProvider.getApplicationContext()
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            server = DriveServer().start()
            DriveUploader.baseUrl = server.baseUrl
            LocalCareStore(context).saveProfile(
                PatientProfile(name = "سارة", gender = "أنثى", diseaseType = "سكري", nationalId = "1012345678", phone = "0500000000", birthDate = "1990-05-01")
            )
        }

        override fun after() = server.stop()
    }).around(compose)

    // Robolectric runs the main looper only when idled, and the upload resumes there.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    private fun stored() = LocalCareStore(context).loadState().reports

    /**
     * Writes the bytes to a cache file on each call and returns a file Uri for it.
     */
    private fun imageUri(): Uri = Uri.fromFile(File(context.cacheDir, "scan.jpg").apply { writeBytes(image) })

    private fun saveReportThroughScreen(title: String) {
        compose.onNodeWithText("التقارير").performScrollTo().performClick()
        compose.onNodeWithText("إضافة تقرير").performClick()
        compose.onNodeWithText("تصوير المستند").performClick()
        compose.waitForIdle()
        // The scan button launches an IntentSender request. The test answers it through
        // activityResultRegistry with the same request code, RESULT_OK and the image Uri, as if
        // the scanner had returned the image.
        val scan = shadowOf(compose.activity).lastIntentSenderRequest
        compose.runOnUiThread {
            compose.activity.activityResultRegistry.dispatchResult(scan.requestCode, Activity.RESULT_OK, Intent().setData(imageUri()))
        }
        compose.onNodeWithText("اسم التقرير").performTextInput(title)
        compose.onNodeWithText("ملاحظات").performTextInput("صائم")
        compose.onNodeWithText("حفظ التقرير").performScrollTo().performClick()
    }

    @Test
    fun savedReportIsUploadedToDriveShownAndEditedUnderItsId() {
        saveReportThroughScreen("تحليل الدم")
        // The report is stored first and receives a Drive file id only after the upload finishes.
        waitFor { stored().any { it.driveFileId.isNotBlank() } }
        val report = stored().single()
        compose.onNodeWithText("تحليل الدم").assertExists()
        assertArrayEquals(image, server.files.getValue(report.driveFileId).bytes)
        assertEquals("تحليل الدم", server.files.getValue(report.driveFileId).name)
        // Both links are built from the Drive file id: the view link on drive.google.com, and the
        // thumbnail path under the uploader's base URL.
        assertEquals("https://drive.google.com/file/d/${report.driveFileId}/view?usp=drivesdk", report.driveUrl)
        assertEquals("${server.baseUrl}/thumbnails/${report.driveFileId}", report.imageUrl)

        compose.onNodeWithContentDescription("تعديل التقرير").performClick()
        compose.onNodeWithText("اسم التقرير").performTextClearance()
        compose.onNodeWithText("اسم التقرير").performTextInput("تحليل السكر")
        compose.onNodeWithText("حفظ التعديلات").performClick()
        compose.onNodeWithText("تحليل السكر").assertExists()
        // The edit keeps the report's id and changes only its title.
        assertEquals(listOf(report.id to "تحليل السكر"), stored().map { it.id to it.title })
    }

    @Test
    fun failedUploadKeepsTheReportOnThePhoneQueuedUntilThePendingButtonUploadsIt() {
        // Port 1 on the loopback address, so the upload's connection fails.
        DriveUploader.baseUrl = "http://127.0.0.1:1"
        saveReportThroughScreen("أشعة الصدر")
        val viewModel = ViewModelProvider(compose.activity)[CareViewModel::class.java]
        // The save counts as finished when a report is stored and savingAction is empty again.
        waitFor { stored().isNotEmpty() && viewModel.savingAction.isEmpty() }
        val local = stored().single()
        assertEquals("", local.driveFileId)
        // A pending operation of type "report" whose JSON payload carries this report's id.
        assertTrue(LocalCareStore(context).pendingOperations().any { it.type == "report" && JSONObject(it.payload).getString("id") == local.id })
        assertEquals("تم حفظ التقرير على هذا الهاتف، وسيتم حفظ نسخة سحابية منه عند توفر الاتصال والصلاحية.", viewModel.message)

        DriveUploader.baseUrl = server.baseUrl
        // The button label includes the number of waiting reports, here 1.
        compose.onNodeWithText("محاولة حفظ 1 تقرير سحابيًا").performClick()
        waitFor { stored().any { it.driveFileId.isNotBlank() } }
        assertEquals(listOf("أشعة الصدر"), stored().map { it.title })
        assertArrayEquals(image, server.files.getValue(stored().single().driveFileId).bytes)
    }

    @Test
    fun theSameReportSavedTwiceAtOnceUploadsOnce() {
        val viewModel = ViewModelProvider(compose.activity)[CareViewModel::class.java]
        val uri = imageUri()
        // runBlocking returns only after both launched jobs have finished.
        runBlocking {
            repeat(2) {
                // Two jobs for the same Uri and title run concurrently with the same view model
                // and token.
                launch { UploadReportToDriveJob(uri, "أشعة", "أشعة", "2026-01-02", "", viewModel, context, "token").run() }
            }
        }
        // One uploaded file and one stored report, so the second run neither uploaded again nor
        // added a duplicate.
        assertEquals(1, server.files.size)
        assertEquals(1, stored().size)
    }
}
