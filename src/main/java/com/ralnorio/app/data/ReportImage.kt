/*
 * One report image record; every field has a default, so it can be built with no arguments.
 */
package com.ralnorio.app.data

/**
 * createdAt defaults to construction time in epoch milliseconds.
 */
data class ReportImage(
    val id: String = "",
    val title: String = "",
    val category: String = "",
    val reportDate: String = "",
    val notes: String = "",
    val imageData: String = "",
    val thumbnailUrl: String = "",
    val imageUrl: String = "",
    val driveUrl: String = "",
    val driveFileId: String = "",
    val localUri: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
