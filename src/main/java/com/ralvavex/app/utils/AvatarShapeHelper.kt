package com.ralvavex.app.utils

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips avatar views to the shape each user chose. */
object AvatarShapeHelper {

    /** The shape [username] chose (as the server sent it), or the own chat-head shape for ourselves. */
    fun forUser(username: String): AvatarShape =
        if (username == PreferenceManager.getUsername()) AvatarShape.fromPref(PreferenceManager.getChatHeadShape())
        else AvatarShape.fromServer(PreferenceManager.getContactAvatarShape(username))

    /** Clips [view] to [shape]: an oval, a square with corners of a quarter of its side, or a square. */
    fun applyClip(view: View, shape: AvatarShape) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                val w = v.width.coerceAtLeast(1)
                val h = v.height.coerceAtLeast(1)
                when (shape) {
                    AvatarShape.CIRCLE -> outline.setOval(0, 0, w, h)
                    AvatarShape.ROUNDED -> outline.setRoundRect(0, 0, w, h, minOf(w, h) / 4f)
                    AvatarShape.SQUARE -> outline.setRect(0, 0, w, h)
                }
            }
        }
        view.clipToOutline = true
        view.invalidateOutline()
    }
}
