/*
 * Builds the Reports tab and turns a scanned or picked page into a saved report that is uploaded
 * to Drive when access allows. The scanner buttons start the ML Kit scanner with a one-page limit.
 * Its launcher stores the first page's URI and opens the form, which saves through
 * requestDriveUpload. That call asks Identity for the Drive file scope. If the user must consent,
 * the form values wait in the pending states until driveAuthLauncher's callback runs
 * UploadReportToDriveJob. The same callback also serves the retry button, which re-uploads reports
 * whose localUri is set but driveFileId is blank. Saving and retrying are both gated on
 * viewModel.savingAction being "report".
 */
package com.ralnorio.app

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.ralnorio.app.data.ReportImage
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** The categories a report can be filed under (upload form and edit dialog). */
internal val reportCategories = listOf("تقرير طبي", "تحاليل", "أشعة", "وصفة طبية", "أخرى")

/** Drive access limited to the files this app creates. */
private const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"

/** A report whose Drive upload has not succeeded yet: it lives only in the phone's storage. */
private fun ReportImage.isKeptOnPhoneOnly() = driveFileId.isBlank() && localUri.isNotBlank()

/**
 * Reports tab: the add button opens the upload form (scan or pick an image, then its details), the
 * list below shows the saved reports newest first, and reports kept only on the phone can be
 * uploaded again.
 */
@Composable
fun ReportsScreen(viewModel: CareViewModel) {
    val context = LocalContext.current
    val driveFileScope = remember { Scope(DRIVE_FILE_SCOPE) }
    // Set only by the scanner callback. It stays null until a page comes back, and clearReportForm
    // resets it.
    val selectedUploadUri = remember { mutableStateOf<Uri?>(null) }
    val selectedUploadSource = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val category = remember { mutableStateOf(reportCategories.first()) }
    val reportDate = remember { mutableStateOf(formatDateValue(System.currentTimeMillis())) }
    val notes = remember { mutableStateOf("") }
    // Set true by requestDriveUpload and reset to false only by clearReportForm.
    val reportUploadRequested = remember { mutableStateOf(false) }
    // True only while a consent screen opened by requestDriveUpload is waiting. It decides which
    // branch driveAuthLauncher's callback takes.
    val pendingDriveRetry = remember { mutableStateOf(false) }
    // The pending states hold the form values across the consent round trip. They are separate
    // because clearReportForm resets the form states without touching these.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val pendingTitle = remember { mutableStateOf("") }
    val pendingCategory = remember { mutableStateOf("") }
    val pendingReportDate = remember { mutableStateOf("") }
    val pendingNotes = remember { mutableStateOf("") }
    val showReportForm = remember { mutableStateOf(false) }
    // A non-null value opens EditReportDialog for that report, and dismissing it sets the value
    // back to null.
    val editingReport = remember { mutableStateOf<ReportImage?>(null) }
    // A cancelled scan, or a result with no pages, gives a null uri and leaves the form as it was.
    // Only the first page is read, which matches the scanner's page limit of 1.
    val documentScannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val uri = if (result.resultCode == Activity.RESULT_OK) {
            GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages?.firstOrNull()?.imageUri
        } else null
        if (uri != null) {
            selectedUploadUri.value = uri
            // Records a label for the image's origin, next to the URI the form will save.
            selectedUploadSource.value = "صورة من الماسح الضوئي"
            showReportForm.value = true
        }
    }
    // The consent screen's answer: it resumes the upload kept in the pending states, or the retry of
    // the reports kept on the phone.
    val driveAuthLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val accessToken = runCatching {
            // runCatching turns a failed or cancelled consent into an empty token instead of an
            // exception.
            Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(result.data).accessToken
        }.getOrNull().orEmpty()
        val uri = pendingUri.value
        // When a form upload was waiting, the job runs even with an empty token. When the consent
        // came from the retry button, the else branch needs a token and does nothing without one.
        if (pendingDriveRetry.value && uri != null) {
            val job = UploadReportToDriveJob(uri, pendingTitle.value, pendingCategory.value, pendingReportDate.value, pendingNotes.value, viewModel, context, accessToken)
            // Cleared before the launch, so a later consent from the retry button falls to the
            // else branch. The job has already captured the pending values.
            pendingDriveRetry.value = false
            pendingUri.value = null
            // Runs in viewModelScope, so the upload outlives this composable leaving the screen.
            viewModel.viewModelScope.launch { job.run() }
        } else if (accessToken.isNotBlank()) {
            viewModel.viewModelScope.launch { uploadReportsKeptOnPhone(viewModel, context, accessToken) }
        }
    }
    // Recomputed on every recomposition from viewModel.state.reports, so the count and the list
    // follow each delete and re-add the upload jobs make.
    val reports = sortedReports(viewModel.state.reports)
    val pendingDriveReportsCount = reports.count { it.isKeptOnPhoneOnly() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        // The toggle's lambda resets every form field through clearReportForm. The pending states
        // are left alone, so a consent already in progress still resumes its upload.
        FormToggleButton(showReportForm, "إضافة تقرير") { clearReportForm(reportCategories, reportUploadRequested, selectedUploadUri, selectedUploadSource, title, notes, category, reportDate, showReportForm) }
        if (showReportForm.value) {
            Section("تقرير جديد") {
                ReportsUploadColumnContent(
                    viewModel, context, documentScannerLauncher, selectedUploadUri, reportCategories, driveFileScope,
                    driveAuthLauncher, selectedUploadSource, title, category, reportDate, notes, reportUploadRequested,
                    pendingDriveRetry, pendingUri, pendingTitle, pendingCategory, pendingReportDate, pendingNotes, showReportForm
                )
            }
        }
        // The retry button appears only while at least one report has a local copy and no Drive
        // file id.
        if (pendingDriveReportsCount > 0) {
            // Disabled during a running report save, the same condition that makes
            // uploadReportsKeptOnPhone stop early.
            OutlinedButton(
                onClick = { requestUploadOfReportsKeptOnPhone(viewModel, context, driveFileScope, driveAuthLauncher) },
                enabled = viewModel.savingAction != "report",
                modifier = Modifier.fillMaxWidth().height(CareDimens.compactButtonHeight),
                shape = CareDimens.buttonShape,
                border = BorderStroke(1.dp, CareColors.gold),
            ) { ReportsPendingUploadLabel(pendingDriveReportsCount) }
        }
        if (reports.isEmpty()) {
            EmptyStateCard(title = "لا توجد تقارير بعد", text = "التقارير التي تحفظها تظهر هنا مع صورها.")
        }
        // Edit stores the report so the dialog below opens. Delete passes the id straight to
        // viewModel.deleteReport.
        reports.forEach { report ->
            ReportCard(report, onEdit = { editingReport.value = report }, onDelete = { viewModel.deleteReport(report.id) })
        }
    }
    // Drawn outside the scrolling Column, so the dialog does not depend on the list's scroll
    // position.
    editingReport.value?.let { report ->
        EditReportDialog(viewModel, report, onDismiss = { editingReport.value = null })
    }
}

/**
 * Lays out one row per report: the image, a text column that takes the remaining width through
 * weight(1f), and the edit and delete icons. The notes line is left out when notes are blank.
 */
@Composable
private fun ReportCard(report: ReportImage, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, CareColors.line),
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // ReportImageItem(report) yields something that is invoked with this Column's scope as
            // its receiver.
            Column { ReportImageItem(report).invoke(this) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(report.title, color = CareColors.ink, fontWeight = FontWeight.ExtraBold)
                Text(report.category, color = CareColors.primary, style = MaterialTheme.typography.bodySmall)
                Text(report.reportDate, color = CareColors.muted, style = MaterialTheme.typography.bodySmall)
                if (report.notes.isNotBlank()) Text(report.notes, color = CareColors.ink, style = MaterialTheme.typography.bodySmall)
            }
            Column {
                IconButton(onClick = onEdit) { Icon(Icons.Outlined.Edit, "تعديل التقرير", tint = CareColors.primary) }
                IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, "حذف التقرير", tint = CareColors.coral) }
            }
        }
    }
}

/**
 * The field states are keyed on report.id. Opening another report reseeds them, while
 * recompositions for the same report keep the user's edits. Save calls updateReport with the
 * edited value and closes the dialog at once, without waiting for the save to finish. isSaving
 * follows viewModel.savingAction.
 */
@Composable
private fun EditReportDialog(viewModel: CareViewModel, report: ReportImage, onDismiss: () -> Unit) {
    val titleState = remember(report.id) { mutableStateOf(report.title) }
    val categoryState = remember(report.id) { mutableStateOf(report.category) }
    val reportDateState = remember(report.id) { mutableStateOf(report.reportDate) }
    val notesState = remember(report.id) { mutableStateOf(report.notes) }
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("تعديل التقرير", color = CareColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                EditReportDialogFields(
                    report, reportCategories, titleState, categoryState, reportDateState, notesState,
                    isSaving = viewModel.savingAction == "report",
                    onSave = { viewModel.updateReport(it); onDismiss() },
                    onDismiss = onDismiss
                )
            }
        }
    }
}

/** The report's image: the copy kept on the phone, else the Drive thumbnail. */
@Composable
internal fun ReportImageBox(report: ReportImage, modifier: Modifier, contentScale: ContentScale) {
    // Falls back step by step. A blank localUri uses thumbnailUrl, and if that is blank too,
    // imageUrl is used. For example, an uploaded report with no local copy and no thumbnail shows
    // imageUrl.
    AsyncImage(
        model = report.localUri.ifBlank { report.thumbnailUrl.ifBlank { report.imageUrl } },
        contentDescription = report.title,
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(CareColors.softMint),
        contentScale = contentScale
    )
}

/** Opens the document scanner, which finds the page's edges and lets the user adjust them. */
@Composable
internal fun ReportsScanDocumentButton(
    viewModel: CareViewModel,
    context: Context,
    documentScannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) {
    // Gallery import is off here, so the scanner offers only the camera. Both buttons share the
    // same launcher and callback.
    Button(
        onClick = { startDocumentScanner(viewModel, context, documentScannerLauncher, galleryImportAllowed = false) },
        enabled = viewModel.savingAction != "report",
        shape = CareDimens.buttonShape,
        colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
        modifier = Modifier.height(CareDimens.buttonHeight)
    ) {
        Icon(Icons.Outlined.DocumentScanner, null)
        Spacer(Modifier.size(6.dp))
        Text("تصوير المستند")
    }
}

/** Opens the scanner on the phone's saved images, so a saved photo of a report can be used. */
@Composable
internal fun ReportsPickSavedImageButton(
    viewModel: CareViewModel,
    context: Context,
    documentScannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) {
    // Same scanner, with gallery import allowed. The chosen image still goes through the scanner
    // before its URI reaches the form.
    OutlinedButton(
        onClick = { startDocumentScanner(viewModel, context, documentScannerLauncher, galleryImportAllowed = true) },
        enabled = viewModel.savingAction != "report",
        shape = CareDimens.buttonShape,
        border = BorderStroke(1.dp, CareColors.line),
        modifier = Modifier.height(CareDimens.buttonHeight)
    ) {
        Icon(Icons.Outlined.PhotoLibrary, null, tint = CareColors.primary)
        Spacer(Modifier.size(6.dp))
        Text("اختيار صورة محفوظة", color = CareColors.ink)
    }
}

/**
 * Requires the context to be an Activity, since the cast throws otherwise. On success the
 * scanner's IntentSender goes through the given launcher. If the start intent cannot be obtained,
 * only viewModel.message is set.
 */
private fun startDocumentScanner(
    viewModel: CareViewModel,
    context: Context,
    documentScannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    galleryImportAllowed: Boolean
) {
    val options = GmsDocumentScannerOptions.Builder()
        .setGalleryImportAllowed(galleryImportAllowed)
        .setPageLimit(1)
        .build()
    GmsDocumentScanning.getClient(options).getStartScanIntent(context as Activity)
        .addOnSuccessListener { documentScannerLauncher.launch(IntentSenderRequest.Builder(it).build()) }
        .addOnFailureListener { viewModel.message = "تعذر فتح الماسح الضوئي. حاول مرة أخرى." }
}

/** Resets the upload form to its empty state and closes it. */
internal fun clearReportForm(
    reportCategories: List<String>,
    reportUploadRequested: MutableState<Boolean>,
    selectedUploadUri: MutableState<Uri?>,
    selectedUploadSource: MutableState<String>,
    title: MutableState<String>,
    notes: MutableState<String>,
    category: MutableState<String>,
    reportDate: MutableState<String>,
    showReportForm: MutableState<Boolean>
) {
    reportUploadRequested.value = false
    selectedUploadUri.value = null
    selectedUploadSource.value = ""
    title.value = ""
    notes.value = ""
    // reportCategories must not be empty, because first() throws on an empty list.
    category.value = reportCategories.first()
    // The date goes back to today each time, not to the value last entered.
    reportDate.value = formatDateValue(System.currentTimeMillis())
    showReportForm.value = false
}

/**
 * Suspends on the Play services Task through await(), and throws if the task fails. Every caller
 * wraps the call in runCatching.
 */
private suspend fun authorizeDrive(context: Context, driveFileScope: Scope): AuthorizationResult =
    Identity.getAuthorizationClient(context)
        .authorize(AuthorizationRequest.builder().setRequestedScopes(listOf(driveFileScope)).build())
        .await()

/**
 * Saves the report: with Drive access it runs UploadReportToDriveJob at once; when the user must
 * consent first, the report's details wait in the pending states while driveAuthLauncher shows the
 * consent screen. Without any access the job still keeps the report on the phone.
 */
internal fun requestDriveUpload(
    viewModel: CareViewModel,
    context: Context,
    driveFileScope: Scope,
    reportUploadRequested: MutableState<Boolean>,
    pendingDriveRetry: MutableState<Boolean>,
    pendingUri: MutableState<Uri?>,
    title: MutableState<String>,
    pendingTitle: MutableState<String>,
    category: MutableState<String>,
    pendingCategory: MutableState<String>,
    reportDate: MutableState<String>,
    pendingReportDate: MutableState<String>,
    notes: MutableState<String>,
    pendingNotes: MutableState<String>,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    uri: Uri
) {
    // Marked before the coroutine starts, so the flag is already set when the caller clears or
    // re-reads the form.
    reportUploadRequested.value = true
    // Read now: the caller clears the form right after this call.
    val reportTitle = title.value
    val reportCategory = category.value
    val reportDateValue = reportDate.value
    val reportNotes = notes.value
    viewModel.viewModelScope.launch {
        // A failed authorization becomes null and falls to the else branch with an empty token.
        // The report is then still saved through the job.
        val authorization = runCatching { authorizeDrive(context, driveFileScope) }.getOrNull()
        val consent = authorization?.pendingIntent
        // Consent is shown only when a resolution is reported and a pendingIntent is actually
        // present. Otherwise whatever token exists is used directly.
        if (authorization?.hasResolution() == true && consent != null) {
            // All pending values and the retry flag are written before the launch, so the callback
            // finds them complete.
            pendingUri.value = uri
            pendingTitle.value = reportTitle
            pendingCategory.value = reportCategory
            pendingReportDate.value = reportDateValue
            pendingNotes.value = reportNotes
            pendingDriveRetry.value = true
            driveAuthLauncher.launch(IntentSenderRequest.Builder(consent.intentSender).build())
        } else {
            val accessToken = authorization?.accessToken.orEmpty()
            UploadReportToDriveJob(uri, reportTitle, reportCategory, reportDateValue, reportNotes, viewModel, context, accessToken).run()
        }
    }
}

/** The pending button: asks Drive access (through the consent screen when needed), then uploads the reports kept on the phone. */
private fun requestUploadOfReportsKeptOnPhone(
    viewModel: CareViewModel,
    context: Context,
    driveFileScope: Scope,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) {
    // Unlike requestDriveUpload, an authorization failure here stops with a message, and no upload
    // is attempted.
    viewModel.viewModelScope.launch {
        val authorization = runCatching { authorizeDrive(context, driveFileScope) }.getOrElse {
            viewModel.message = "تعذر الوصول إلى Google Drive الآن. حاول مرة أخرى."
            return@launch
        }
        val consent = authorization.pendingIntent
        if (authorization.hasResolution() && consent != null) {
            // The consent answer comes back to driveAuthLauncher. With no form upload waiting, it
            // takes the else branch and retries the reports kept on the phone.
            driveAuthLauncher.launch(IntentSenderRequest.Builder(consent.intentSender).build())
        } else {
            // The token is passed even if empty. Each job then keeps its report on the phone
            // again.
            uploadReportsKeptOnPhone(viewModel, context, authorization.accessToken.orEmpty())
        }
    }
}

/**
 * Uploads each report kept only on the phone again, one after the other. Each is replaced by the
 * job's new entry (the Drive one, or a new local one when the upload fails again).
 */
private suspend fun uploadReportsKeptOnPhone(viewModel: CareViewModel, context: Context, accessToken: String) {
    // The filter builds its list once, before the loop. New local entries added by failed jobs are
    // not retried again in this pass.
    for (report in viewModel.state.reports.filter { it.isKeptOnPhoneOnly() }) {
        // A running report save would make the job skip, and the old entry would be lost.
        if (viewModel.savingAction == "report") break
        // The old entry is deleted first, and the job then adds its replacement. For example, with
        // three reports kept on the phone, each one is deleted and re-added in turn, one after
        // another.
        viewModel.deleteReport(report.id)
        UploadReportToDriveJob(
            Uri.parse(report.localUri), report.title, report.category, report.reportDate, report.notes,
            viewModel, context, accessToken
        ).run()
    }
}
