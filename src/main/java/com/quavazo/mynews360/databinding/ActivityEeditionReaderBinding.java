/*
 * Gives typed access to the twenty child views of the e-edition reader layout. inflate builds the
 * tree from R.layout.activity_eedition_reader and hands its root to bind. bind finds each view by
 * ID and stores it, with the ConstraintLayout root, in a final public field. The views include
 * plain Views, image and text views, three guidelines, a ViewPager2, a TabLayout, a ProgressBar, a
 * ConstraintLayout Group and three SmartImageView instances. bind returns a fully populated holder
 * or throws naming the first ID it could not find, so code reading the fields never gets a null.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.SmartImageView;

public final class ActivityEeditionReaderBinding implements ViewBinding {
  /**
   * Returned by getRoot. It comes from casting bind's argument, so the layout's top element must
   * be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as plain View, so only View methods are reachable through it, whatever widget the
   * layout uses for this ID. The same holds for leftPageChangeBar, rightPageChangeBar and
   * tipsOverlayBg.
   */
  @NonNull
  public final View background;

  /**
   * The layout element with this ID must be a SmartImageView or a subclass. Otherwise the
   * assignment in bind fails with ClassCastException rather than the missing-view error.
   * galleryBtn and storiesBtn carry the same requirement.
   */
  @NonNull
  public final SmartImageView calendarBtn;

  @NonNull
  public final TextView debugInfo;

  @NonNull
  public final ImageView doubleTapTip;

  @NonNull
  public final SmartImageView galleryBtn;

  /**
   * A Guideline has no visible content, yet bind still requires all three guidelines to be present
   * in the layout.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final View leftPageChangeBar;

  @NonNull
  public final ImageView navTip;

  @NonNull
  public final ImageView pageNotAvailable;

  /**
   * This is androidx.viewpager2's ViewPager2, a different class from the older ViewPager used by
   * ActivityStoryBinding, so the layout must declare exactly this type.
   */
  @NonNull
  public final ViewPager2 pagesViewPager;

  @NonNull
  public final ImageView pinchZoomTip;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View rightPageChangeBar;

  @NonNull
  public final TabLayout sectionTabLayout;

  @NonNull
  public final SmartImageView storiesBtn;

  @NonNull
  public final ImageView swipeTip;

  /**
   * Group is a ConstraintLayout helper. bind checks only that it exists, not which views it refers
   * to.
   */
  @NonNull
  public final Group tipsOverlay;

  @NonNull
  public final View tipsOverlayBg;

  /**
   * Private, so the only way to get an instance is through bind. The twenty-one parameters are
   * stored one to one into final fields.
   */
  private ActivityEeditionReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull View background, @NonNull SmartImageView calendarBtn, @NonNull TextView debugInfo,
      @NonNull ImageView doubleTapTip, @NonNull SmartImageView galleryBtn,
      @NonNull Guideline guideline, @NonNull Guideline guideline2, @NonNull Guideline guideline3,
      @NonNull View leftPageChangeBar, @NonNull ImageView navTip,
      @NonNull ImageView pageNotAvailable, @NonNull ViewPager2 pagesViewPager,
      @NonNull ImageView pinchZoomTip, @NonNull ProgressBar progressBar,
      @NonNull View rightPageChangeBar, @NonNull TabLayout sectionTabLayout,
      @NonNull SmartImageView storiesBtn, @NonNull ImageView swipeTip, @NonNull Group tipsOverlay,
      @NonNull View tipsOverlayBg) {
    this.rootView = rootView;
    this.background = background;
    this.calendarBtn = calendarBtn;
    this.debugInfo = debugInfo;
    this.doubleTapTip = doubleTapTip;
    this.galleryBtn = galleryBtn;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.leftPageChangeBar = leftPageChangeBar;
    this.navTip = navTip;
    this.pageNotAvailable = pageNotAvailable;
    this.pagesViewPager = pagesViewPager;
    this.pinchZoomTip = pinchZoomTip;
    this.progressBar = progressBar;
    this.rightPageChangeBar = rightPageChangeBar;
    this.sectionTabLayout = sectionTabLayout;
    this.storiesBtn = storiesBtn;
    this.swipeTip = swipeTip;
    this.tipsOverlay = tipsOverlay;
    this.tipsOverlayBg = tipsOverlayBg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEeditionReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the caller must place getRoot() into a window or container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEeditionReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root, which is what
    // bind must receive. A non-null parent only supplies layout parameters; attaching is done by
    // the addView below.
    View root = inflater.inflate(R.layout.activity_eedition_reader, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; a null parent makes this throw
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEeditionReaderBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id holding the missing view's ID.
    int id;
    missingId: {
      // Up to twenty lookups run in this fixed order, and the first null stops the search. For
      // example, if background and tipsOverlayBg are both absent, only background is reported.
      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.calendarBtn;
      SmartImageView calendarBtn = ViewBindings.findChildViewById(rootView, id);
      if (calendarBtn == null) {
        break missingId;
      }

      id = R.id.debugInfo;
      TextView debugInfo = ViewBindings.findChildViewById(rootView, id);
      if (debugInfo == null) {
        break missingId;
      }

      id = R.id.doubleTapTip;
      ImageView doubleTapTip = ViewBindings.findChildViewById(rootView, id);
      if (doubleTapTip == null) {
        break missingId;
      }

      id = R.id.galleryBtn;
      SmartImageView galleryBtn = ViewBindings.findChildViewById(rootView, id);
      if (galleryBtn == null) {
        break missingId;
      }

      id = R.id.guideline;
      // The lookup's return type is inferred from the variable it is assigned to, so a view of a
      // different class under this ID fails at this assignment.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      id = R.id.leftPageChangeBar;
      View leftPageChangeBar = ViewBindings.findChildViewById(rootView, id);
      if (leftPageChangeBar == null) {
        break missingId;
      }

      id = R.id.navTip;
      ImageView navTip = ViewBindings.findChildViewById(rootView, id);
      if (navTip == null) {
        break missingId;
      }

      id = R.id.pageNotAvailable;
      ImageView pageNotAvailable = ViewBindings.findChildViewById(rootView, id);
      if (pageNotAvailable == null) {
        break missingId;
      }

      id = R.id.pagesViewPager;
      ViewPager2 pagesViewPager = ViewBindings.findChildViewById(rootView, id);
      if (pagesViewPager == null) {
        break missingId;
      }

      id = R.id.pinchZoomTip;
      ImageView pinchZoomTip = ViewBindings.findChildViewById(rootView, id);
      if (pinchZoomTip == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rightPageChangeBar;
      View rightPageChangeBar = ViewBindings.findChildViewById(rootView, id);
      if (rightPageChangeBar == null) {
        break missingId;
      }

      id = R.id.sectionTabLayout;
      TabLayout sectionTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectionTabLayout == null) {
        break missingId;
      }

      id = R.id.storiesBtn;
      SmartImageView storiesBtn = ViewBindings.findChildViewById(rootView, id);
      if (storiesBtn == null) {
        break missingId;
      }

      id = R.id.swipeTip;
      ImageView swipeTip = ViewBindings.findChildViewById(rootView, id);
      if (swipeTip == null) {
        break missingId;
      }

      id = R.id.tipsOverlay;
      Group tipsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tipsOverlay == null) {
        break missingId;
      }

      id = R.id.tipsOverlayBg;
      View tipsOverlayBg = ViewBindings.findChildViewById(rootView, id);
      if (tipsOverlayBg == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Several share a type
      // (four Views, five ImageViews, three SmartImageViews, three Guidelines), so swapping two of
      // them would still compile but fill the wrong fields.
      return new ActivityEeditionReaderBinding((ConstraintLayout) rootView, background,
          calendarBtn, debugInfo, doubleTapTip, galleryBtn, guideline, guideline2, guideline3,
          leftPageChangeBar, navTip, pageNotAvailable, pagesViewPager, pinchZoomTip, progressBar,
          rightPageChangeBar, sectionTabLayout, storiesBtn, swipeTip, tipsOverlay, tipsOverlayBg);
    }
    // Converts the last ID tried into its package:type/entry form; for example, a missing swipeTip
    // gives a message ending in id/swipeTip.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
