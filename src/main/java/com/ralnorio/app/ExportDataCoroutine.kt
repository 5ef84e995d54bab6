/*
 * Writes the model's current state as a JSON file in the app cache and offers it through the
 * system share chooser. The content URI comes from FileProvider. All steps run inside runCatching,
 * so a failure in any step sets the failure message on the model rather than propagating.
 */
package com.ralnorio.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.text.Charsets

internal class ExportDataCoroutine(
    private val context: Context,
    private val model: CareViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            val appContext = context.applicationContext
            // mkdirs creates the folder on first use; when it already exists the ignored result
            // changes nothing.
            val exportDir = File(appContext.cacheDir, "exports").apply { mkdirs() }
            // The millisecond timestamp gives each export its own file name.
            val file = File(exportDir, "rihlat-shifa-export-${System.currentTimeMillis()}.json")
            file.writeText(model.state.toExportJson().toString(2), Charsets.UTF_8)
            // The authority must match a FileProvider registered under this package name, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_SUBJECT, "تصدير بيانات رحلة شفاء")
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without file permissions.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            appContext.startActivity(
                Intent.createChooser(intent, "حفظ نسخة من بيانات رحلة شفاء").apply {
                    // Required because the activity is started from the application context rather
                    // than an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            model.message = "تم تجهيز نسخة البيانات."
        }.onFailure {
            model.message = "تعذر تجهيز نسخة البيانات الآن. حاول مرة أخرى."
        }
    }
}
