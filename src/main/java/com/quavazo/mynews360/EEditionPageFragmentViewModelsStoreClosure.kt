/*
 * Each call asks ownerProducer for its owner anew and returns that owner's ViewModelStore, so the
 * store is resolved lazily.
 */
package com.quavazo.mynews360

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

    class EEditionPageFragmentViewModelsStoreClosure(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore {
            return ownerProducer().viewModelStore
        }
    }
