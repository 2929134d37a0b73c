package com.ralvavex.app.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.ralvavex.app.utils.PreferenceManager

/** Button feedback: a short vibration while button haptics are on (the default). */
object HapticUtil {

    fun vibrate(context: Context) {
        if (!PreferenceManager.getButtonHapticsEnabled()) return
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
