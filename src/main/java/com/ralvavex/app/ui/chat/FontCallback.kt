/*
 * Sets the retrieved typeface on the given TextView. A failed font request leaves the view's
 * current typeface unchanged.
 */
package com.ralvavex.app.ui.chat

import android.graphics.Typeface
import android.widget.TextView
import androidx.core.provider.FontsContractCompat

internal class FontCallback(private val tv: TextView) : FontsContractCompat.FontRequestCallback() {
    override fun onTypefaceRetrieved(typeface: Typeface) { tv.typeface = typeface }
    override fun onTypefaceRequestFailed(reason: Int) {}
}
