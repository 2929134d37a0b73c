/*
 * A Coil listener that hides errorView when the load fails and shows successView when it succeeds.
 * Start and cancel events are ignored. applyLinkPreview passes one ImageView for both roles.
 */
package com.ralvavex.app.ui.chat

import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class PreviewImageListener(
    private val errorView: ImageView,
    private val successView: ImageView
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) { errorView.visibility = GONE }
    override fun onSuccess(request: ImageRequest, result: SuccessResult) { successView.visibility = VISIBLE }
}
