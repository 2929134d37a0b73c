package com.ralvavex.app.ui.chat

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelsDefaultExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A given producer takes precedence; activity defaults apply only when it is null.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
