/*
 * Fetches the peer's banner via FileRepository, with this service as context.
 */
package com.ralvavex.app.network

import com.ralvavex.app.repository.FileRepository

internal suspend fun WebSocketService.prefetchContactBanner(from: String) {
    FileRepository.downloadContactBannerPic(this, from)
}
