/*
 * Binds the fragment_tip layout, which the binding expects to have a FrameLayout root holding a
 * single ImageView with id tipImage. Both inflate overloads go through bind, the only caller of
 * the private constructor, and bind throws when tipImage is absent, so a returned binding never
 * has a null tipImage.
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

public final class FragmentTipBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView tipImage;

    private FragmentTipBinding(@NonNull FrameLayout rootView, @NonNull ImageView tipImage) {
        this.rootView = rootView;
        this.tipImage = tipImage;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTipBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the caller must add the root to a container
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent serves only for layout params; attaching is left to addView below.
        View root = inflater.inflate(R.layout.fragment_tip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTipBinding bind(@NonNull View rootView) {
        int id;
        // With just one lookup, the throw can only ever report R.id.tipImage.
        missingId: {
            id = R.id.tipImage;
            ImageView tipImage = ViewBindings.findChildViewById(rootView, id);
            if (tipImage == null) {
                break missingId;
            }

            // Requires a FrameLayout root; another root class throws a ClassCastException.
            return new FragmentTipBinding((FrameLayout) rootView, tipImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
