package com.ralvavex.app.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import java.io.File

/**
 * The app's branding from the branding settings: a custom display name, splash text and logo,
 * each falling back to the built-in one while unset.
 */
object BrandingHelper {

    private const val DEFAULT_SPLASH_TEXT = "Private, end-to-end encrypted chat"

    /** The custom app name, or R.string.app_name. */
    fun appLabel(): String =
        PreferenceManager.getAppDisplayName().ifBlank { RalvavexApp.instance.getString(R.string.app_name) }

    /** The custom splash text, or the default tagline. */
    fun splashText(): String = PreferenceManager.getSplashText().ifBlank { DEFAULT_SPLASH_TEXT }

    /**
     * Puts the branding on a screen: the app label on [title], the custom logo (when one is
     * stored and readable) on [logo], and the splash text on [tagline] when given.
     */
    fun applyTo(context: Context, title: TextView?, logo: ImageView?, tagline: TextView?) {
        title?.text = appLabel()
        tagline?.text = splashText()
        val path = PreferenceManager.getBrandLogoPath()
        if (logo != null && path.isNotBlank() && File(path).canRead()) {
            BitmapFactory.decodeFile(path)?.let { logo.setImageBitmap(it) }
        }
    }
}
