/*
 * Gives typed access to the story screen layout. inflate builds the tree from
 * R.layout.activity_story, then bind finds a ViewPager named pager and a TextView named storyError
 * and keeps them with the ConstraintLayout root. bind throws if either ID is missing, so a
 * returned holder always has both.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.quavazo.mynews360.R;

public final class ActivityStoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is androidx.viewpager's ViewPager, not ViewPager2. A ViewPager2 under this ID would fail
   * the typed assignment in bind.
   */
  @NonNull
  public final ViewPager pager;

  @NonNull
  public final TextView storyError;

  private ActivityStoryBinding(@NonNull ConstraintLayout rootView, @NonNull ViewPager pager,
      @NonNull TextView storyError) {
    this.rootView = rootView;
    this.pager = pager;
    this.storyError = storyError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root for bind. The parent, if
    // given, only contributes layout parameters.
    View root = inflater.inflate(R.layout.activity_story, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStoryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // pager is checked first, so when both views are missing the error names pager.
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.storyError;
      TextView storyError = ViewBindings.findChildViewById(rootView, id);
      if (storyError == null) {
        break missingId;
      }

      return new ActivityStoryBinding((ConstraintLayout) rootView, pager, storyError);
    }
    // Gives the missing ID's full resource name, for example ending in id/storyError.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
