/*
 * Finds the trending headline layout's divider view and headline text by ID under a root view and
 * holds them in fields. inflate() adds the layout's views straight into the given parent and then
 * binds that parent, so the parent becomes the root. bind() works on any view that already holds
 * both children, and throws a NullPointerException naming the first child ID it cannot find.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;

public final class TrendingNewsHeadlineBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView headline;

  private TrendingNewsHeadlineBinding(@NonNull View rootView, @NonNull View divider,
      @NonNull TextView headline) {
    this.rootView = rootView;
    this.divider = divider;
    this.headline = headline;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TrendingNewsHeadlineBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.trending_news_headline, parent);
    // The parent is bound rather than a separate inflated view because the layout's children were
    // added to it directly, so getRoot() returns the parent itself.
    return bind(parent);
  }

  @NonNull
  public static TrendingNewsHeadlineBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // divider is looked up first, so when both views are missing the error names divider.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.headline;
      TextView headline = ViewBindings.findChildViewById(rootView, id);
      if (headline == null) {
        break missingId;
      }

      return new TrendingNewsHeadlineBinding(rootView, divider, headline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
