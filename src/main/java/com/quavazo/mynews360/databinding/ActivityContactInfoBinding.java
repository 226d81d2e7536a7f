/*
 * Gives typed access to the views of the contact-info layout. inflate builds the view tree from
 * R.layout.activity_contact_info and passes its root to bind. bind finds seven child views by ID
 * and stores them, with the ConstraintLayout root, in final public fields. bind either returns a
 * holder with every field set or throws, so callers never see a partly filled object.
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

public final class ActivityContactInfoBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to ConstraintLayout, so the layout's top
   * element must be that type or bind throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView contactAddress;

  @NonNull
  public final TextView contactEmail;

  @NonNull
  public final TextView contactPhone;

  @NonNull
  public final TextView contactWeb;

  @NonNull
  public final TextView contactWiki;

  @NonNull
  public final ImageView publisherLogoView;

  @NonNull
  public final TextView publisherName;

  /**
   * Private, so instances come only from bind after all seven views have been found; each field is
   * final and is set once here.
   */
  private ActivityContactInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView contactAddress, @NonNull TextView contactEmail,
      @NonNull TextView contactPhone, @NonNull TextView contactWeb,
      @NonNull TextView contactWiki, @NonNull ImageView publisherLogoView,
      @NonNull TextView publisherName) {
    this.rootView = rootView;
    this.contactAddress = contactAddress;
    this.contactEmail = contactEmail;
    this.contactPhone = contactPhone;
    this.contactWeb = contactWeb;
    this.contactWiki = contactWiki;
    this.publisherLogoView = publisherLogoView;
    this.publisherName = publisherName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the tree is built detached and the caller must attach
    // getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching. With true, inflate would return the parent
    // rather than the layout's own root, and bind would then look in the wrong tree. The parent
    // still supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_contact_info, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent; with a null parent this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactInfoBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // IDs are checked in this fixed order, and id is set before each lookup, so the error names
      // the first one missing. If both contactEmail and contactWeb are absent, the message names
      // contactEmail.
      id = R.id.contactAddress;
      TextView contactAddress = ViewBindings.findChildViewById(rootView, id);
      if (contactAddress == null) {
        break missingId;
      }

      id = R.id.contactEmail;
      TextView contactEmail = ViewBindings.findChildViewById(rootView, id);
      if (contactEmail == null) {
        break missingId;
      }

      id = R.id.contactPhone;
      TextView contactPhone = ViewBindings.findChildViewById(rootView, id);
      if (contactPhone == null) {
        break missingId;
      }

      id = R.id.contactWeb;
      TextView contactWeb = ViewBindings.findChildViewById(rootView, id);
      if (contactWeb == null) {
        break missingId;
      }

      id = R.id.contactWiki;
      TextView contactWiki = ViewBindings.findChildViewById(rootView, id);
      if (contactWiki == null) {
        break missingId;
      }

      id = R.id.publisherLogoView;
      ImageView publisherLogoView = ViewBindings.findChildViewById(rootView, id);
      if (publisherLogoView == null) {
        break missingId;
      }

      id = R.id.publisherName;
      TextView publisherName = ViewBindings.findChildViewById(rootView, id);
      if (publisherName == null) {
        break missingId;
      }

      // All seven lookups succeeded, so every constructor argument is non-null, matching the
      // @NonNull fields.
      return new ActivityContactInfoBinding((ConstraintLayout) rootView, contactAddress,
          contactEmail, contactPhone, contactWeb, contactWiki, publisherLogoView, publisherName);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message ends
    // in id/contactPhone rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
