/*
 * Binds the fragment_weather_block layout: a ConstraintLayout root with text views, a zip entry
 * field, images, rows and guidelines. inflate inflates without attaching, adds the root to the
 * parent when asked, and then calls bind. bind looks up each child by id in a fixed order, and the
 * first one missing ends the lookup with a NullPointerException naming that id.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavazo.mynews360.R;

/**
 * Each public field is a direct reference to one view of the layout. They are set only through
 * bind, which gives every field a value.
 */
public final class FragmentWeatherBlockBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView currentConditions;

  @NonNull
  public final EditText edtxZip;

  @NonNull
  public final ImageView imWeather;

  /**
   * imageLeft, imageTop and tempTop are ConstraintLayout Guidelines, found by id like the other
   * views.
   */
  @NonNull
  public final Guideline imageLeft;

  @NonNull
  public final Guideline imageTop;

  @NonNull
  public final ImageView imgGear;

  @NonNull
  public final LinearLayout llCityName;

  @NonNull
  public final LinearLayout llZip;

  /**
   * mainLayout is not looked up as a child. It is the root view itself, the same object that
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final Guideline tempTop;

  @NonNull
  public final TextView txAlerts;

  @NonNull
  public final TextView txCityName;

  @NonNull
  public final TextView txTemp;

  /**
   * The constructor is private, so bind is the only way to build an instance, and it checks every
   * view first.
   */
  private FragmentWeatherBlockBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView currentConditions, @NonNull EditText edtxZip, @NonNull ImageView imWeather,
      @NonNull Guideline imageLeft, @NonNull Guideline imageTop, @NonNull ImageView imgGear,
      @NonNull LinearLayout llCityName, @NonNull LinearLayout llZip,
      @NonNull ConstraintLayout mainLayout, @NonNull Guideline tempTop, @NonNull TextView txAlerts,
      @NonNull TextView txCityName, @NonNull TextView txTemp) {
    this.rootView = rootView;
    this.currentConditions = currentConditions;
    this.edtxZip = edtxZip;
    this.imWeather = imWeather;
    this.imageLeft = imageLeft;
    this.imageTop = imageTop;
    this.imgGear = imgGear;
    this.llCityName = llCityName;
    this.llZip = llZip;
    this.mainLayout = mainLayout;
    this.tempTop = tempTop;
    this.txAlerts = txAlerts;
    this.txCityName = txCityName;
    this.txTemp = txTemp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWeatherBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's layout params from the layout are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWeatherBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind always receives this layout's own root.
    View root = inflater.inflate(R.layout.fragment_weather_block, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, even though it is marked @Nullable.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWeatherBlockBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    // The views are checked in field order. If, for example, both imgGear and txTemp are missing,
    // only imgGear is reported, because the block breaks at the first null.
    missingId: {
      id = R.id.currentConditions;
      TextView currentConditions = ViewBindings.findChildViewById(rootView, id);
      if (currentConditions == null) {
        break missingId;
      }

      id = R.id.edtxZip;
      EditText edtxZip = ViewBindings.findChildViewById(rootView, id);
      if (edtxZip == null) {
        break missingId;
      }

      id = R.id.imWeather;
      ImageView imWeather = ViewBindings.findChildViewById(rootView, id);
      if (imWeather == null) {
        break missingId;
      }

      id = R.id.imageLeft;
      Guideline imageLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageLeft == null) {
        break missingId;
      }

      id = R.id.imageTop;
      Guideline imageTop = ViewBindings.findChildViewById(rootView, id);
      if (imageTop == null) {
        break missingId;
      }

      id = R.id.imgGear;
      ImageView imgGear = ViewBindings.findChildViewById(rootView, id);
      if (imgGear == null) {
        break missingId;
      }

      id = R.id.llCityName;
      LinearLayout llCityName = ViewBindings.findChildViewById(rootView, id);
      if (llCityName == null) {
        break missingId;
      }

      id = R.id.llZip;
      LinearLayout llZip = ViewBindings.findChildViewById(rootView, id);
      if (llZip == null) {
        break missingId;
      }

      // The root is cast without a lookup. A root that is not a ConstraintLayout throws
      // ClassCastException here, not the missing-view error.
      ConstraintLayout mainLayout = (ConstraintLayout) rootView;

      id = R.id.tempTop;
      Guideline tempTop = ViewBindings.findChildViewById(rootView, id);
      if (tempTop == null) {
        break missingId;
      }

      id = R.id.txAlerts;
      TextView txAlerts = ViewBindings.findChildViewById(rootView, id);
      if (txAlerts == null) {
        break missingId;
      }

      id = R.id.txCityName;
      TextView txCityName = ViewBindings.findChildViewById(rootView, id);
      if (txCityName == null) {
        break missingId;
      }

      id = R.id.txTemp;
      TextView txTemp = ViewBindings.findChildViewById(rootView, id);
      if (txTemp == null) {
        break missingId;
      }

      return new FragmentWeatherBlockBinding((ConstraintLayout) rootView, currentConditions, edtxZip,
          imWeather, imageLeft, imageTop, imgGear, llCityName, llZip, mainLayout, tempTop, txAlerts,
          txCityName, txTemp);
    }
    // id still holds the last id tried, which is the missing one. getResourceName turns it into a
    // form like "com.quavazo.mynews360:id/txTemp".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
