/*
 * Function object that, when invoked, returns the host activity's default ViewModel factory;
 * requireActivity throws if the fragment is not attached at that moment.
 */
package com.quavazo.mynews360

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

    class EEditionPageFragmentActivityViewModelsFactoryClosure(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory {
            return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
