/*
 * Gives typed access to the list-header child-select layout. inflate builds the tree from
 * R.layout.activity_list_header_child_select and passes its root to bind. bind finds the llBlocks
 * LinearLayout and the scrollView ScrollView and stores them with the ConstraintLayout root. A
 * layout missing either ID makes bind throw rather than return.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;

public final class ActivityListHeaderChildSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout llBlocks;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Private, so every instance has passed bind's checks. Both child fields and the root are final
   * and set only here.
   */
  private ActivityListHeaderChildSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout llBlocks, @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.llBlocks = llBlocks;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListHeaderChildSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree; the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListHeaderChildSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is this layout's root, not the parent. A
    // given parent only supplies layout parameters until addView attaches it below.
    View root = inflater.inflate(R.layout.activity_list_header_child_select, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListHeaderChildSelectBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // llBlocks is checked before scrollView, so if both are missing the message names llBlocks.
      id = R.id.llBlocks;
      LinearLayout llBlocks = ViewBindings.findChildViewById(rootView, id);
      if (llBlocks == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout; any other root type
      // throws ClassCastException.
      return new ActivityListHeaderChildSelectBinding((ConstraintLayout) rootView, llBlocks,
          scrollView);
    }
    // getResourceName turns the integer ID into a readable name ending in id/llBlocks or
    // id/scrollView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
