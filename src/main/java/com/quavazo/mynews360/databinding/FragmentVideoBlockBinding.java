/*
 * Binds the fragment_video_block layout: a FrameLayout root holding one ImageView. inflate always
 * inflates without attaching, adds the root to the parent only when asked, and then passes it to
 * bind. bind looks up the image by id and, if it is missing, throws a NullPointerException that
 * names the resource.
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

public final class FragmentVideoBlockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView image;

  private FragmentVideoBlockBinding(@NonNull FrameLayout rootView, @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent means any layout params set on the root in the layout are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by addView below, not by the inflater, so bind always gets the
    // layout's own root.
    View root = inflater.inflate(R.layout.fragment_video_block, parent, false);
    if (attachToParent) {
      // parent is marked @Nullable, but it must be non-null whenever attachToParent is true, or
      // this line throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBlockBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The root is cast to FrameLayout. A view of any other type throws ClassCastException here.
      return new FragmentVideoBlockBinding((FrameLayout) rootView, image);
    }
    // getResourceName gives the full form, for example "com.quavazo.mynews360:id/image".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
