/*
 * Shows a text-only story card of 250 by 250 dip: title, summary capped at six lines, optional
 * author, post date and a breaking-news mark. create rejects a null story, and getView inflates on
 * first use. inflate sizes the view, runs fill and attaches the story click payload. update reruns
 * fill on the inflated view, so read state, marks and author are re-evaluated each time.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryNoImage extends StoryItem {
  protected Story _story;
  /**
   * Set by create. The breaking mark appears only when this is true and the story is unread,
   * unless a source link forces it on.
   */
  protected boolean isBreaking;

  @Override public int storiesConsumed() {
    if(_story == null)
      return 0;
    return 1;
  }

  public static StoryNoImage create(Context context, Story story,
                                    boolean isBreaking) {
    // Returns null for a null story, so callers must check the result before using it.
    if(story == null)
      return null;

    StoryNoImage storyNoImage = new StoryNoImage(new Dimensions(
      com.quavazo.mynews360.logic.Device.getDIPInt(250),
      com.quavazo.mynews360.logic.Device.getDIPInt(250)));
    storyNoImage._context = context;
    storyNoImage._story = story;
    storyNoImage.isBreaking = isBreaking;

    return storyNoImage;
  }

  protected StoryNoImage(Dimensions defaultLayoutDims) {
    super(defaultLayoutDims);
  }

  @Override public void inflate() {
    ViewGroup storyNoImageAdapter = (ViewGroup) LayoutInflater.from(_context)
      .inflate(R.layout.category_block_story_no_image, null);

    // Inflated with a null parent, the root usually has no layout params, so the first branch
    // builds them from _layoutDims.
    LinearLayout.LayoutParams storyNoImageAdapterParams =
      (LinearLayout.LayoutParams) storyNoImageAdapter.getLayoutParams();
    if(storyNoImageAdapterParams == null) {
      storyNoImageAdapterParams = new LinearLayout.LayoutParams(
        this._layoutDims.getWidth(), this._layoutDims.getHeight());
      storyNoImageAdapter.setLayoutParams(storyNoImageAdapterParams);
    } else {
      storyNoImageAdapterParams.width = this._layoutDims.getWidth();
      storyNoImageAdapterParams.height = this._layoutDims.getHeight();
    }

    if(this._useLayoutWeight) {
      storyNoImageAdapterParams.weight = this._layoutWeight;
    }

    fill(storyNoImageAdapter);

    this._inflated = storyNoImageAdapter;

    super.addOnClickToInflated(BlockData.story(_story));
  }

  private void fill(ViewGroup storyNoImageAdapter) {
    TextView tvTitle = (TextView) storyNoImageAdapter.findViewById(R.id.storyTitle);
    TextView tvAuthor = (TextView) storyNoImageAdapter.findViewById(R.id.storyBy);
    TextView tvDate = (TextView) storyNoImageAdapter.findViewById(R.id.storyDate);
    TextView tvSummary = (TextView) storyNoImageAdapter.findViewById(R.id.storySummary);
    View breakingNewsMark = storyNoImageAdapter.findViewById(R.id.breakingNewsMark);
    SmartImageView cornerMark = (SmartImageView) storyNoImageAdapter.findViewById(R.id.cornerMark);

    tvTitle.setText(_story.getTitle());
    tvSummary.setMaxLines(6);
    tvSummary.setText(_story.getSummary());

    // Read state comes from a linear scan of the app's read list, comparing getStoryId with
    // getIdNum. For example, a breaking story whose id 42 is in the list sets the mark to GONE.
    // Other Story types never show the mark here.
    if(_story instanceof MyNews360Story) {
      boolean hasRead = false;
      MyNews360Story s = (MyNews360Story) _story;
      for(StoryReadInfo read : MyNewsApp.getListOfReadStories()) {
        if(read.getStoryId() != s.getIdNum())
          continue;
        hasRead = true;
        break;
      }
      breakingNewsMark.setVisibility((isBreaking && !hasRead) ? View.VISIBLE : View.GONE);
    } else {
      breakingNewsMark.setVisibility(View.GONE);
    }

    // This runs after the breaking check, so a story with a source link gets the green half-globe
    // corner image and a visible mark, even if it is read or not breaking.
    if(_story.hasSourceLink()) {
      cornerMark.setImageResource(R.drawable.half_globe_green);
      breakingNewsMark.setVisibility(View.VISIBLE);
    }

    // The author line is shown only for a MyNews360Story with an author name. Every other case
    // hides it, so an update also clears a stale name.
    if(_story instanceof  MyNews360Story) {
      MyNews360Story story = (MyNews360Story) _story;
      if(story.getAuthorInfo() == null || story.getAuthorInfo().getName() == null) {
        tvAuthor.setVisibility(View.GONE);
      } else {
        tvAuthor.setText(story.getAuthorInfo().getName());
        tvAuthor.setVisibility(View.VISIBLE);
      }
    } else {
      tvAuthor.setVisibility(View.GONE);
    }
    tvDate.setText(_story.getPostDate("MMM d, yyy h:mm a"));
  }

  @Override public ViewGroup getView() {
    if(this._inflated == null) {
      this.inflate();
    }
    return this._inflated;
  }

  @Override public void update() {
    if(this._inflated == null)
      return;

    this.fill(this._inflated);
  }

  /**
   * Stores the listener in the base class, then calls addOnClickToInflated again with the story
   * payload, as inflate does.
   */
  @Override public void setOnClickListener(OnClickListener onClickListener) {
    super.setOnClickListener(onClickListener);
    super.addOnClickToInflated(BlockData.story(_story));
  }
}
