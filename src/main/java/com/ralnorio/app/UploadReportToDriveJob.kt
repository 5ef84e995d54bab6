/*
 * Saves a picked report image on the device and then uploads it to Drive, writing each result into
 * the shared CareViewModel state. run skips duplicate or overlapping saves, copies the image into
 * app storage, and stores a local ReportImage in the sorted report list before calling upload.
 * upload replaces that local entry with a Drive-backed one and queues it for sync. If that fails,
 * it queues the local copy instead. The busy flags are always cleared in finally.
 */
package com.ralnorio.app

import android.content.Context
import android.net.Uri
import com.ralnorio.app.data.DriveUploader
import com.ralnorio.app.data.ReportImage
import com.ralnorio.app.data.toJson
import java.util.UUID

internal class UploadReportToDriveJob(
    private val uri: Uri,
    private val title: String,
    private val category: String,
    private val reportDate: String,
    private val notes: String,
    private val model: CareViewModel,
    private val context: Context,
    private val accessToken: String
) {
    suspend fun run() {
        val key = reportUploadKey(uri, title, category, reportDate, notes)
        // Returns without doing anything when another report save is running or when this exact
        // upload, identified by its key, is already active.
        if (model.savingAction == "report" || model.activeReportUploadKey == key) return
        // The flags are set before the first suspending call, so a second run sees them, and
        // finally resets them even if copying or uploading throws.
        model.activeReportUploadKey = key
        model.busy = true
        model.savingAction = "report"
        model.message = ""
        try {
            val localId = UUID.randomUUID().toString()
            // Falls back to the picked uri when the copy into app storage fails
            val localUri = runCatching { copyReportImageToAppStorage(context, uri, localId) }.getOrDefault(uri)
            // A failed gallery save is ignored and does not stop the report from being stored.
            runCatching { saveReportImageToGallery(context, localUri, title.ifBlank { "صورة تقرير" }) }
            val localImage = ReportImage(
                id = localId,
                title = title.ifBlank { "صورة تقرير" },
                category = category,
                reportDate = reportDate.ifBlank { formatDateValue(System.currentTimeMillis()) },
                notes = notes,
                localUri = localUri.toString()
            )
            // The filter drops any entry with the same id, so the list holds one copy of this
            // report, which is persisted right after.
            model.state = model.state.copy(
                reports = sortedReports(listOf(localImage) + model.state.reports.filter { it.id != localId })
            )
            model.localStore?.saveReports(model.state.reports)
            upload(localUri, localImage)
        } finally {
            model.activeReportUploadKey = ""
            model.savingAction = ""
            model.busy = false
        }
    }

    private suspend fun upload(localUri: Uri, localImage: ReportImage) {
        runCatching {
            // An exception from the upload or from the state updates after it is handled by
            // onFailure below.
            val upload = DriveUploader(context).uploadImage(accessToken, localUri, title, model.driveFolderId)
            val driveImage = ReportImage(
                id = upload.id,
                driveFileId = upload.id,
                title = title.ifBlank { upload.name },
                category = category,
                reportDate = reportDate.ifBlank { formatDateValue(System.currentTimeMillis()) },
                notes = notes,
                localUri = localUri.toString(),
                imageUrl = upload.previewUrl,
                thumbnailUrl = upload.previewUrl,
                driveUrl = upload.webViewLink
            )
            model.state = model.state.copy(
                reports = sortedReports(listOf(driveImage) + model.state.reports.filter { it.id != localImage.id && it.id != driveImage.id })
            )
            model.localStore?.saveReports(model.state.reports)
            // Queues the Drive record so background sync can process it.
            model.localStore?.enqueue("report", driveImage.toJson())
            model.refreshPendingSyncCount()
            model.requestBackgroundSync()
        }.onFailure {
            // Keep the report on the device and queue it for a later sync
            runCatching {
                // Re-adds the local entry with its local id, so the report stays listed on this
                // device.
                model.state = model.state.copy(
                    reports = sortedReports(listOf(localImage) + model.state.reports.filter { it.id != localImage.id })
                )
                model.localStore?.saveReports(model.state.reports)
                model.localStore?.enqueue("report", localImage.copy(localUri = localUri.toString()).toJson())
                model.refreshPendingSyncCount()
                model.requestBackgroundSync()
                model.message = "تم حفظ التقرير على هذا الهاتف، وسيتم حفظ نسخة سحابية منه عند توفر الاتصال والصلاحية."
            }.onFailure {
                // Shown when even saving and queueing the local copy throws.
                model.message = "تعذر حفظ التقرير الآن. حاول مرة أخرى."
            }
        }
    }
}
