// Stands in for ML Kit's GmsDocumentScanning and GmsDocumentScanner. getStartScanIntent gives an IntentSender for the
// scanner activity; its activity result carries the scanned page's image Uri as the result Intent's data (under
// Robolectric the host sets that result through the activity-result launcher).
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent("com.google.mlkit.vision.documentscanner.SCAN")
            .setPackage(activity.packageName)
            .putExtra("galleryImportAllowed", options.galleryImportAllowed)
            .putExtra("pageLimit", options.pageLimit)
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
}
