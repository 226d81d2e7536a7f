/*
 * Gives typed access to the e-edition page layout, whose root is a FrameLayout rather than a
 * ConstraintLayout. inflate builds the tree from R.layout.e_edition_page_fragment and passes it to
 * bind. bind finds two EEditionPageImageView views (jpegView and pdfView), a pageNotAvailable
 * ImageView and a ProgressBar. It returns a holder only when all four exist and otherwise throws
 * naming the first one missing.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.EEditionPageImageView;

public final class EEditionPageFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts its argument to FrameLayout, so the layout's top element must
   * be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EEditionPageImageView jpegView;

  @NonNull
  public final ImageView pageNotAvailable;

  /**
   * Same class as jpegView, so the two can be told apart only by ID and by their position in the
   * constructor's parameters.
   */
  @NonNull
  public final EEditionPageImageView pdfView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Private, so instances come only from bind. jpegView and pdfView share a type, so swapping them
   * in a call here would compile but bind each field to the other view.
   */
  private EEditionPageFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull EEditionPageImageView jpegView, @NonNull ImageView pageNotAvailable,
      @NonNull EEditionPageImageView pdfView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.jpegView = jpegView;
    this.pageNotAvailable = pageNotAvailable;
    this.pdfView = pdfView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EEditionPageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree unattached; the caller adds getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EEditionPageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so this returns the FrameLayout root that bind casts.
    // attaching to a parent, when asked, happens in the next step.
    View root = inflater.inflate(R.layout.e_edition_page_fragment, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EEditionPageFragmentBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // Order is jpegView, pageNotAvailable, pdfView, progressBar. If pdfView and progressBar are
      // both missing, the message names pdfView.
      id = R.id.jpegView;
      EEditionPageImageView jpegView = ViewBindings.findChildViewById(rootView, id);
      if (jpegView == null) {
        break missingId;
      }

      id = R.id.pageNotAvailable;
      ImageView pageNotAvailable = ViewBindings.findChildViewById(rootView, id);
      if (pageNotAvailable == null) {
        break missingId;
      }

      id = R.id.pdfView;
      EEditionPageImageView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Every lookup has succeeded here, so all four fields are non-null as annotated.
      return new EEditionPageFragmentBinding((FrameLayout) rootView, jpegView, pageNotAvailable,
          pdfView, progressBar);
    }
    // Turns the last tried ID into a name such as one ending in id/pdfView for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
