/*
 * Gives typed access to the block layout. inflate builds the tree from R.layout.fragment_block and
 * hands its root to bind. bind finds two TextViews, blockTitle and counter, and an ImageView named
 * image, and keeps them with the ConstraintLayout root. A missing ID makes bind throw, so any
 * returned holder has all three views.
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

public final class FragmentBlockBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * blockTitle and counter share the TextView type, so their order in the constructor call decides
   * which field gets which view.
   */
  @NonNull
  public final TextView blockTitle;

  @NonNull
  public final TextView counter;

  @NonNull
  public final ImageView image;

  /**
   * Private, so every instance has been checked by bind; fields are final and set once.
   */
  private FragmentBlockBinding(@NonNull ConstraintLayout rootView, @NonNull TextView blockTitle,
      @NonNull TextView counter, @NonNull ImageView image) {
    this.rootView = rootView;
    this.blockTitle = blockTitle;
    this.counter = counter;
    this.image = image;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving attachment to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root for bind. The parent only supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.fragment_block, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBlockBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // blockTitle is looked up first, then counter, then image; the first null ends the search
      // and leaves its ID in id.
      id = R.id.blockTitle;
      TextView blockTitle = ViewBindings.findChildViewById(rootView, id);
      if (blockTitle == null) {
        break missingId;
      }

      id = R.id.counter;
      TextView counter = ViewBindings.findChildViewById(rootView, id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new FragmentBlockBinding((ConstraintLayout) rootView, blockTitle, counter, image);
    }
    // Builds the message from the missing ID's resource name, for example one ending in
    // id/counter.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
