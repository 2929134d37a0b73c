package com.ralvavex.app.ui.chat

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Reads the activity's store on each call, not when this object is built.
 */
class ViewModelsDefaultStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
