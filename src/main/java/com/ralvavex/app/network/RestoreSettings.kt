package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager

import org.json.JSONObject

/** Apply the settings received from the server and mark them as just restored. */
internal fun restoreSettings(settingsJson: JSONObject) {
    PreferenceManager.applySettingsJson(settingsJson)
    // Set only after applySettingsJson returns, so the flag stays unset if it throws.
    PreferenceManager.settingsJustRestored = true
}
