// Stands in for ML Kit's GmsDocumentScanningResult: the scanned pages read from the scanner activity's result Intent.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.data?.let { GmsDocumentScanningResult(listOf(Page(it))) }
    }
}
