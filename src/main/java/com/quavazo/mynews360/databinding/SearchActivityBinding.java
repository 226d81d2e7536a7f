/*
 * Binds the search_activity layout: a LinearLayout root holding a no-results text, a result list
 * container and a SearchView. inflate inflates without attaching, adds the root to the parent when
 * asked, and then calls bind. bind finds each of the three children by id in field order and
 * throws a NullPointerException naming the first id it cannot find.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;

public final class SearchActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView noResults;

  @NonNull
  public final LinearLayout searchList;

  @NonNull
  public final SearchView searchView;

  private SearchActivityBinding(@NonNull LinearLayout rootView, @NonNull TextView noResults,
      @NonNull LinearLayout searchList, @NonNull SearchView searchView) {
    this.rootView = rootView;
    this.noResults = noResults;
    this.searchList = searchList;
    this.searchView = searchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind always receives this layout's root and never the parent.
    View root = inflater.inflate(R.layout.search_activity, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or addView throws despite the
      // @Nullable mark.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchActivityBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    // Each lookup sets id before it searches, so on a break id names the view that was not found.
    missingId: {
      id = R.id.noResults;
      TextView noResults = ViewBindings.findChildViewById(rootView, id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.searchList;
      LinearLayout searchList = ViewBindings.findChildViewById(rootView, id);
      if (searchList == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout. A different root type throws ClassCastException here.
      return new SearchActivityBinding((LinearLayout) rootView, noResults, searchList, searchView);
    }
    // getResourceName gives a name such as "com.quavazo.mynews360:id/searchView" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
