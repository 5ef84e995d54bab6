// Stands in for ML Kit's com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions (not served by any registry).
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(val galleryImportAllowed: Boolean, val pageLimit: Int) {
    /**
     * This builder lacks ML Kit's setScannerMode and setResultFormats.
     */
    class Builder {
        private var galleryImportAllowed = false
        private var pageLimit = Int.MAX_VALUE
        fun setGalleryImportAllowed(allowed: Boolean): Builder = apply { galleryImportAllowed = allowed }
        fun setPageLimit(limit: Int): Builder = apply { pageLimit = limit }
        fun build(): GmsDocumentScannerOptions = GmsDocumentScannerOptions(galleryImportAllowed, pageLimit)
    }
}
