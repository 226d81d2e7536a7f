/*
 * Function object that returns the given activity's ViewModelStore each time it is invoked.
 */
package com.quavazo.mynews360

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

    class EEditionReaderActivityViewModelsStoreClosure(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore {
            return activity.viewModelStore
        }
    }
