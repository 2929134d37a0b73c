package com.ralvavex.app.ui.chat

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Looks up the activity's default factory on each call, not at construction.
 */
class ViewModelsDefaultFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
