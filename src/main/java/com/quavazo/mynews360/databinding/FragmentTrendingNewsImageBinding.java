/*
 * Binds the fragment_trending_news_image layout, holding its FrameLayout root and a plain
 * ImageView with id storyImage. Both inflate overloads pass the inflated root to bind, and bind
 * calls the private constructor only after confirming storyImage exists, so a binding never
 * carries a null image.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;

public final class FragmentTrendingNewsImageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView storyImage;

    private FragmentTrendingNewsImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView storyImage) {
        this.rootView = rootView;
        this.storyImage = storyImage;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTrendingNewsImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attach; the caller places the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTrendingNewsImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to build layout params, and attaching is done separately below
        // when the caller asks for it.
        View root = inflater.inflate(R.layout.fragment_trending_news_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTrendingNewsImageBinding bind(@NonNull View rootView) {
        int id;
        // Only one child is required, so a failure here always names R.id.storyImage.
        missingId: {
            id = R.id.storyImage;
            ImageView storyImage = ViewBindings.findChildViewById(rootView, id);
            if (storyImage == null) {
                break missingId;
            }

            // The root must be a FrameLayout, or the cast throws a ClassCastException after the
            // image lookup has succeeded.
            return new FragmentTrendingNewsImageBinding((FrameLayout) rootView, storyImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
