/*
 * Describes an uploaded Drive file; the preview uses Drive's thumbnail link, or else a thumbnail
 * URL built from the id.
 */
package com.ralnorio.app.data

data class DriveUploadResult(
    val id: String,
    val name: String,
    val webViewLink: String,
    val thumbnailLink: String = ""
) {
    val directImageUrl: String
        get() = "https://drive.google.com/thumbnail?id=$id&sz=w1200"

    val previewUrl: String
        get() = thumbnailLink.ifBlank { directImageUrl }
}
