/*
 * Function object that returns the given activity's default ViewModel factory each time it is
 * invoked.
 */
package com.quavazo.mynews360

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

    class EEditionReaderActivityViewModelsFactoryClosure(private val activity: ComponentActivity): () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory {
            return activity.defaultViewModelProviderFactory
        }
    }
