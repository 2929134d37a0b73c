/*
 * Resolves a display name for a content URI, preferring the provider's DISPLAY_NAME column.
 */
package com.ralvavex.app.ui.chat

import android.content.Context
import android.net.Uri

internal suspend fun resolveFileName(context: Context, uri: Uri): String =
    try {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            // An empty cursor, a missing column or any exception falls back to the last path
            // segment, then "file".
            if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
        } ?: uri.lastPathSegment ?: "file"
    } catch (_: Exception) { uri.lastPathSegment ?: "file" }
