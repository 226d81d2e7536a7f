/*
 * Provides an empty 250 by 250 dip filler cell. It uses the same layout as a story without an
 * image, but is never filled with text and gets no click handler. It counts no story, and getView
 * inflates it on first use.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryBlank extends StoryItem {

  @Override public int storiesConsumed() { return 0; }

  public static StoryBlank create(Context context) {

    StoryBlank storyLayout = new StoryBlank(new Dimensions(
      com.quavazo.mynews360.logic.Device.getDIPInt(250),
      com.quavazo.mynews360.logic.Device.getDIPInt(250)));
    storyLayout._context = context;

    return storyLayout;
  }

  protected StoryBlank(Dimensions defaultLayoutDims) {
    super(defaultLayoutDims);
  }

  /**
   * The layout is inflated with a null parent, so its params are normally null and are built here
   * from _layoutDims. Weight is added only when the base class enabled it.
   */
  @Override public void inflate() {
    ViewGroup layoutHost = (ViewGroup) LayoutInflater.from(_context)
      .inflate(R.layout.category_block_story_no_image, null);

    LinearLayout.LayoutParams layoutHostParams =
      (LinearLayout.LayoutParams) layoutHost.getLayoutParams();
    if(layoutHostParams == null) {
      layoutHostParams = new LinearLayout.LayoutParams(
        this._layoutDims.getWidth(), this._layoutDims.getHeight());
      layoutHost.setLayoutParams(layoutHostParams);
    } else {
      layoutHostParams.width = this._layoutDims.getWidth();
      layoutHostParams.height = this._layoutDims.getHeight();
    }

    if(this._useLayoutWeight) {
      layoutHostParams.weight = this._layoutWeight;
    }

    this._inflated = layoutHost;
  }

  @Override public ViewGroup getView() {
    if(this._inflated == null) {
      this.inflate();
    }
    return this._inflated;
  }

  /**
   * There is no content, so there is nothing to refresh.
   */
  @Override public void update() { }
}
