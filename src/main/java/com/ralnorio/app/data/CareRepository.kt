package com.ralnorio.app.data

import java.net.URLDecoder

// Extracts a Google Drive file id from a share link, an "id=" query or a Drive API URL; empty if none is found.
internal fun driveFileIdFromUrl(url: String): String {
    if (url.isBlank()) return ""

    val fromFilePath = Regex("drive\\.google\\.com/file/d/([^/?#&]+)")
    val fromPathMatch = fromFilePath.find(url)
    // A candidate that fails sanitizing falls through to the next pattern rather than ending the
    // search.
    fromPathMatch?.groupValues?.getOrNull(1)?.sanitizeDriveFileId()?.let { return it }

    val fromQuery = Regex("[?&]id=([^&#]+)")
    val fromQueryMatch = fromQuery.find(url)
    fromQueryMatch?.groupValues?.getOrNull(1)?.sanitizeDriveFileId()?.let { return it }

    val fromApi = Regex("/drive/v3/files/([^?/#&]+)")
    val fromApiMatch = fromApi.find(url)
    fromApiMatch?.groupValues?.getOrNull(1)?.sanitizeDriveFileId()?.let { return it }

    return ""
}

// URL-decodes and trims the candidate; returns null unless it looks like a Drive file id.
private fun String.sanitizeDriveFileId(): String? {
    // Malformed percent escapes make decoding throw, so the raw text is kept instead.
    val decoded = runCatching { URLDecoder.decode(this, "UTF-8") }.getOrDefault(this)
    val cleaned = decoded.trim().trim('"', '\'', ' ', '\n', '\r', '\t')
    // Requires at least 10 characters from letters, digits, underscore and hyphen.
    return if (cleaned.matches(Regex("[A-Za-z0-9_-]{10,}"))) cleaned else null
}
