/*
 * Lets a ViewModelProvider build EEditionReaderViewModel, passing the stored application, ids and
 * rundate straight to its constructor.
 */
package com.quavazo.mynews360.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class EEditionReaderViewModelFactory(private val application: Application,
                                     private val publicationId: String,
                                     private val startPateId: String,
                                     private val runDate: String): ViewModelProvider.Factory {
    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked: whatever modelClass is requested, this returns an
        // EEditionReaderViewModel.
        return EEditionReaderViewModel(application, publicationId, startPateId, runDate) as T
    }
}
