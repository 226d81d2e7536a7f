/*
 * Function object that always returns the fragment it was built with, for use where an
 * owner-producing lambda is expected.
 */
package com.quavazo.mynews360

import androidx.fragment.app.Fragment

    class EEditionPageFragmentViewModelsOwnerClosure(private val fragment: Fragment) : () -> Fragment {
        override fun invoke(): Fragment {
            return fragment
        }
    }
