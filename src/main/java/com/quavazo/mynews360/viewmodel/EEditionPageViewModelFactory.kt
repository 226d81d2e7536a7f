/*
 * Lets a ViewModelProvider build an EEditionPageViewModel with page-specific arguments. create
 * ignores modelClass and always returns that type, so the unchecked cast only holds when
 * EEditionPageViewModel is requested; lowMemoryDevice becomes reduceMemoryUsage.
 */
package com.quavazo.mynews360.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.logic.Ad

@Suppress("UNCHECKED_CAST")
class EEditionPageViewModelFactory(
    private val application: Application,
    private val index: Int,
    private val publicationId: String,
    private val page: Page?,
    private val interstitialAd: Ad?,
    private val lowMemoryDevice: Boolean
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return EEditionPageViewModel(application, index, publicationId, page, interstitialAd, lowMemoryDevice) as T
    }
}
