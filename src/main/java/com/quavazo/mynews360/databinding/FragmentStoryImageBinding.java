/*
 * Binds the fragment_story_image layout, keeping its FrameLayout root, a SmartImageViewDl named
 * storyImage and the txtCount text view. Inflating goes through bind, which is the only caller of
 * the private constructor and first confirms that both children exist, so fields of a returned
 * binding are never null.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.SmartImageViewDl;

public final class FragmentStoryImageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final SmartImageViewDl storyImage;

    @NonNull
    public final TextView txtCount;

    private FragmentStoryImageBinding(@NonNull FrameLayout rootView, @NonNull SmartImageViewDl storyImage,
            @NonNull TextView txtCount) {
        this.rootView = rootView;
        this.storyImage = storyImage;
        this.txtCount = txtCount;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentStoryImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the root unattached and without parent layout params; the caller adds it to a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentStoryImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is used only to build layout params for the root, and attaching is done
        // separately below so that bind always gets the layout root.
        View root = inflater.inflate(R.layout.fragment_story_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentStoryImageBinding bind(@NonNull View rootView) {
        int id;
        // storyImage is checked first and txtCount second. A null from either breaks to the throw,
        // and id then names the view that was missing, e.g. R.id.txtCount when only the text view
        // is absent.
        missingId: {
            id = R.id.storyImage;
            SmartImageViewDl storyImage = ViewBindings.findChildViewById(rootView, id);
            if (storyImage == null) {
                break missingId;
            }

            id = R.id.txtCount;
            TextView txtCount = ViewBindings.findChildViewById(rootView, id);
            if (txtCount == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only after both lookups succeed.
            return new FragmentStoryImageBinding((FrameLayout) rootView, storyImage, txtCount);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
