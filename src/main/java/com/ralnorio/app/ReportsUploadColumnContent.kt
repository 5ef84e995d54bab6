/*
 * Builds the report upload column: two capture buttons, then either a preview card with the
 * report's form fields once selectedUploadUri holds a document, or an empty-state card when it is
 * null. Every field is a MutableState owned by the caller, so each edit writes straight into it.
 * Saving passes the chosen uri and the field values, with their pending copies, the Drive scope
 * and the auth launcher, to requestDriveUpload. It then clears the form at once through
 * clearReportForm. A saving indicator at the end follows viewModel.savingAction.
 */
package com.ralnorio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.common.api.Scope

@Composable
internal fun ColumnScope.ReportsUploadColumnContent(
    viewModel: CareViewModel,
    context: Context,
    documentScannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    selectedUploadUri: MutableState<Uri?>,
    reportCategories: List<String>,
    driveFileScope: Scope,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    selectedUploadSource: MutableState<String>,
    title: MutableState<String>,
    category: MutableState<String>,
    reportDate: MutableState<String>,
    notes: MutableState<String>,
    reportUploadRequested: MutableState<Boolean>,
    pendingDriveRetry: MutableState<Boolean>,
    pendingUri: MutableState<Uri?>,
    pendingTitle: MutableState<String>,
    pendingCategory: MutableState<String>,
    pendingReportDate: MutableState<String>,
    pendingNotes: MutableState<String>,
    showReportForm: MutableState<Boolean>
) {
    // Both buttons get the same documentScannerLauncher, so a scanned page and a picked saved
    // image return through the same launcher result.
    AdaptiveTwoColumnRow(
        first = {
            ReportsScanDocumentButton(
                viewModel = viewModel,
                context = context,
                documentScannerLauncher = documentScannerLauncher
            )
        },
        second = {
            ReportsPickSavedImageButton(
                viewModel = viewModel,
                context = context,
                documentScannerLauncher = documentScannerLauncher
            )
        }
    )
    // The form appears only when a uri is selected. When selectedUploadUri is null, let is skipped
    // and the elvis branch shows the empty-state card. The block ends with Button, which returns
    // Unit, so the elvis never fires once a uri exists.
    selectedUploadUri.value?.let { uri ->
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, CareColors.line)
        ) {
            // The preview receives the selection and source states as MutableStates, so it can
            // write to them itself.
            ReportsPreviewContent(uri, selectedUploadSource, selectedUploadUri)
        }
        TextInput(
            "اسم التقرير",
            title.value,
            onValueChange = { title.value = it }
        )
        ReportCategoryDropdown(
            categories = reportCategories,
            value = category.value,
            label = "تصنيف التقرير",
            onValueChange = { category.value = it }
        )
        DateField(
            "تاريخ التقرير",
            reportDate.value,
            onValueChange = { reportDate.value = it }
        )
        TextInput(
            "ملاحظات",
            notes.value,
            onValueChange = { notes.value = it },
            minLines = 2
        )
        // Saving is blocked while a request is already flagged or while the view model reports a
        // report save in progress. For example, either reportUploadRequested being true or
        // savingAction being "report" disables the button, which keeps one report from being sent
        // twice.
        val canSaveReport = !reportUploadRequested.value && viewModel.savingAction != "report"
        // clearReportForm runs after requestDriveUpload, so the upload call is made while title,
        // category, reportDate and notes still hold the entered values. The uri passed is the
        // local captured by let, not a fresh read of selectedUploadUri, so it still holds the
        // chosen document even after the form is cleared.
        Button(
            onClick = {
                requestDriveUpload(
                    viewModel,
                    context,
                    driveFileScope,
                    reportUploadRequested,
                    pendingDriveRetry,
                    pendingUri,
                    title,
                    pendingTitle,
                    category,
                    pendingCategory,
                    reportDate,
                    pendingReportDate,
                    notes,
                    pendingNotes,
                    driveAuthLauncher,
                    uri
                )
                clearReportForm(
                    reportCategories,
                    reportUploadRequested,
                    selectedUploadUri,
                    selectedUploadSource,
                    title,
                    notes,
                    category,
                    reportDate,
                    showReportForm
                )
            },
            enabled = canSaveReport,
            shape = CareDimens.buttonShape,
            colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
            modifier = Modifier
                .fillMaxWidth()
                .height(CareDimens.buttonHeight)
        ) { Text("حفظ التقرير") }
    } ?: EmptyStateCard(
        title = "ابدأ بإضافة التقرير",
        text = "صوّر المستند ليتم تحديد الحواف وتعديلها، أو اختر صورة محفوظة من الجهاز."
    )
    // Shown below either the form or the empty card whenever savingAction is "report". This is the
    // same condition that disables the save button.
    SavingIndicator(viewModel.savingAction == "report")
}
