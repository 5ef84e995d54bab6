/*
 * Sends one image from a content Uri to the Drive v3 multipart upload endpoint on the IO
 * dispatcher. The whole image is read into memory, then a multipart/related body is written with a
 * JSON metadata part followed by the raw bytes. A bearer token authorizes the request. A reply
 * outside 2xx becomes an IOException that carries the server's error text. On success, the JSON
 * reply is mapped to a DriveUploadResult. The target host comes from the shared baseUrl, so a
 * change to it applies to every instance.
 */
package com.ralnorio.app.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Uploads a report image to Google Drive (v3 multipart upload) with the user's access token. */
class DriveUploader(private val context: Context) {
    suspend fun uploadImage(accessToken: String, uri: Uri, title: String, folderId: String): DriveUploadResult =
        withContext(Dispatchers.IO) {
            // The whole file is held in memory. A provider that returns no stream leads to an
            // IOException instead of a null result.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Cannot read $uri")
            // An unknown type is sent as image/jpeg, both in the metadata and in the media part
            // header.
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            val metadata = JSONObject().put("name", title).put("mimeType", mimeType)
            // Without a folder id the file goes to the root of the user's Drive.
            if (folderId.isNotBlank()) metadata.put("parents", JSONArray().put(folderId))
            // A random boundary makes it very unlikely that the marker appears inside the image
            // bytes.
            val boundary = "report-" + UUID.randomUUID()
            // The fields parameter limits the reply to the four values read below.
            val connection = URL(
                "$baseUrl/upload/drive/v3/files?uploadType=multipart&fields=id,name,webViewLink,thumbnailLink"
            ).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                connection.setRequestProperty("Content-Type", "multipart/related; boundary=$boundary")
                // The metadata part must come before the media part. The final boundary ends with
                // "--", and toByteArray encodes these headers as UTF-8.
                connection.outputStream.use { out ->
                    out.write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n".toByteArray())
                    out.write("--$boundary\r\nContent-Type: $mimeType\r\n\r\n".toByteArray())
                    out.write(bytes)
                    out.write("\r\n--$boundary--\r\n".toByteArray())
                }
                // Reading responseCode completes the request and waits for the server's reply.
                val code = connection.responseCode
                if (code !in 200..299) {
                    // errorStream can be null, in which case the message simply has no error text.
                    val error = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    throw IOException("Drive upload failed: HTTP $code $error")
                }
                // getString throws if the reply has no id. The other fields default to the title
                // or an empty string.
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                DriveUploadResult(
                    id = json.getString("id"),
                    name = json.optString("name", title),
                    webViewLink = json.optString("webViewLink"),
                    thumbnailLink = json.optString("thumbnailLink")
                )
            } finally {
                // The connection is released whether the upload succeeds or throws.
                connection.disconnect()
            }
        }

    companion object {
        /** Drive API address; runs and tests point it at a local Drive server. */
        @Volatile
        var baseUrl = "https://www.googleapis.com"
    }
}
