/*
 * Binds the fragment_overview_block__large_image layout and exposes its FrameLayout root plus five
 * children as final fields: two LinearLayouts, a navTitle text view inside the types used here, a
 * RelativeLayout wrapper, and a SmartImageViewDl named storyimage. Control flows from either
 * inflate overload into bind, which finds each child by id, stops at the first one missing and
 * otherwise builds the binding through the private constructor. Callers can therefore read every
 * field without null checks once they hold an instance.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.SmartImageViewDl;

public final class FragmentOverviewBlockLargeImageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout headlinesLayout;

    @NonNull
    public final LinearLayout itemWrapper;

    @NonNull
    public final TextView navTitle;

    @NonNull
    public final RelativeLayout navTitleWrapper;

    @NonNull
    public final SmartImageViewDl storyimage;

    private FragmentOverviewBlockLargeImageBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout headlinesLayout, @NonNull LinearLayout itemWrapper, @NonNull TextView navTitle,
            @NonNull RelativeLayout navTitleWrapper, @NonNull SmartImageViewDl storyimage) {
        this.rootView = rootView;
        this.headlinesLayout = headlinesLayout;
        this.itemWrapper = itemWrapper;
        this.navTitle = navTitle;
        this.navTitleWrapper = navTitleWrapper;
        this.storyimage = storyimage;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOverviewBlockLargeImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root is detached and its layout_ attributes get no
        // params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentOverviewBlockLargeImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent lets the inflater create matching layout params, while the false flag
        // keeps the inflater from attaching; addView below attaches only when the caller asks.
        View root = inflater.inflate(R.layout.fragment_overview_block__large_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentOverviewBlockLargeImageBinding bind(@NonNull View rootView) {
        int id;
        // The five lookups run in the order headlinesLayout, itemWrapper, navTitle,
        // navTitleWrapper, storyimage. A null at any step jumps past the return to the throw. For
        // instance, if headlinesLayout and itemWrapper are found but navTitle is not, id is
        // R.id.navTitle and the exception names that view.
        missingId: {
            id = R.id.headlinesLayout;
            LinearLayout headlinesLayout = ViewBindings.findChildViewById(rootView, id);
            if (headlinesLayout == null) {
                break missingId;
            }

            id = R.id.itemWrapper;
            LinearLayout itemWrapper = ViewBindings.findChildViewById(rootView, id);
            if (itemWrapper == null) {
                break missingId;
            }

            id = R.id.navTitle;
            TextView navTitle = ViewBindings.findChildViewById(rootView, id);
            if (navTitle == null) {
                break missingId;
            }

            id = R.id.navTitleWrapper;
            RelativeLayout navTitleWrapper = ViewBindings.findChildViewById(rootView, id);
            if (navTitleWrapper == null) {
                break missingId;
            }

            id = R.id.storyimage;
            // The lookup is typed by the local variable, so a view with this id that is not a
            // SmartImageViewDl fails with a ClassCastException rather than a missing-view error.
            SmartImageViewDl storyimage = ViewBindings.findChildViewById(rootView, id);
            if (storyimage == null) {
                break missingId;
            }

            // The root must be a FrameLayout for this cast; it is reached only when all five
            // children were found.
            return new FragmentOverviewBlockLargeImageBinding((FrameLayout) rootView, headlinesLayout, itemWrapper,
                    navTitle, navTitleWrapper, storyimage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
