/*
 * Plain metadata for one shared file; upload time stays a string.
 */
package com.ralvavex.app.repository

data class SharedFileInfo(
    val fileId:     String,
    val fileName:   String,
    val mimeType:   String,
    val size:       Long,
    val uploadedBy: String,
    val uploadedAt: String
)
