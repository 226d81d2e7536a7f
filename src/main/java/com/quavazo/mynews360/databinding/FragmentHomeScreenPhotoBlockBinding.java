/*
 * Inflates or binds the fragment_home_screen_photo_block layout and keeps its ConstraintLayout
 * root together with a blockTitle text view and an image view. The inflate overloads feed the new
 * root into bind, which checks that both children exist before it calls the private constructor.
 * As a result, a returned binding never has a null child field, and a layout without either child
 * fails with an exception instead.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;

public final class FragmentHomeScreenPhotoBlockBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView blockTitle;

    @NonNull
    public final ImageView image;

    private FragmentHomeScreenPhotoBlockBinding(@NonNull ConstraintLayout rootView, @NonNull TextView blockTitle,
            @NonNull ImageView image) {
        this.rootView = rootView;
        this.blockTitle = blockTitle;
        this.image = image;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeScreenPhotoBlockBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the caller must add getRoot() to a
        // container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeScreenPhotoBlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only; attachment is left to the addView below so that
        // bind runs on the layout root rather than on the parent.
        View root = inflater.inflate(R.layout.fragment_home_screen_photo_block, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeScreenPhotoBlockBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in declaration order, and the first null breaks to the throw. For example,
        // if both children are missing, only blockTitle is reported, because id still holds
        // R.id.blockTitle when the break happens.
        missingId: {
            id = R.id.blockTitle;
            TextView blockTitle = ViewBindings.findChildViewById(rootView, id);
            if (blockTitle == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            return new FragmentHomeScreenPhotoBlockBinding((ConstraintLayout) rootView, blockTitle, image);
        }
        // getResourceName turns the int id into its package:id/name form for the message; it can
        // itself throw if the id is not a known resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
