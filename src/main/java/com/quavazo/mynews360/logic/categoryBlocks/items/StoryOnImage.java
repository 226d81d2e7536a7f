/*
 * Shows a full-width story card: an optional top image above the title, summary, an
 * author-and-date line and a breaking-news mark. inflate picks the layout with an image or the one
 * without, depending on whether the story has media, then sizes it, runs fill and attaches the
 * story click payload. fill loads the first image, if any, through SmartImageViewDl, and update
 * reruns fill on the inflated view. create rejects a null story, and getView inflates on first
 * use.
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
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryOnImage extends StoryItem {
  protected Story _story;
  protected boolean isBreaking;

  /**
   * 1 when a story is held, 0 otherwise. create never builds an item without one.
   */
  @Override public int storiesConsumed() {
    if(_story == null)
      return 0;
    return 1;
  }

  /**
   * Builds a full-width, wrap-content card holding the story and its breaking flag. Returns null
   * for a null story.
   */
  public static StoryOnImage create(Context context, Story story,
                                    boolean isBreaking) {
    if(story == null)
      return null;

    StoryOnImage storyOnImage = new StoryOnImage(new Dimensions(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    storyOnImage._context = context;
    storyOnImage._story = story;
    storyOnImage.isBreaking = isBreaking;

    return storyOnImage;
  }

  protected StoryOnImage(Dimensions defaultLayoutDims) {
    super(defaultLayoutDims);
  }

  @Override public void inflate() {
    LayoutInflater inflater = LayoutInflater.from(_context);
    ViewGroup storyOnImageAdapter;

    // A MyNews360Story is judged by its slideshow links, any other story by hasMedia. fill runs
    // its own media test and checks for the image view, so it copes with either layout.
    if(_story instanceof MyNews360Story) {
      if (!((MyNews360Story) _story).getImageLinksSlideshow().isEmpty())
        storyOnImageAdapter = (ViewGroup) inflater
          .inflate(R.layout.category_block_story_on_image, null);
      else
        storyOnImageAdapter = (ViewGroup) inflater
          .inflate(R.layout.category_block_story_on_image_no_media, null);
    } else {
      if (_story.hasMedia())
        storyOnImageAdapter = (ViewGroup) inflater
          .inflate(R.layout.category_block_story_on_image, null);
      else
        storyOnImageAdapter = (ViewGroup) inflater
          .inflate(R.layout.category_block_story_on_image_no_media, null);
    }

    // With a null parent, the root's params are usually absent, so new ones are built from
    // _layoutDims. Weight is set only when the base class enabled it.
    LinearLayout.LayoutParams storyOnImageAdapterParams =
      (LinearLayout.LayoutParams) storyOnImageAdapter.getLayoutParams();
    if(storyOnImageAdapterParams == null) {
      storyOnImageAdapterParams = new LinearLayout.LayoutParams(
        this._layoutDims.getWidth(), this._layoutDims.getHeight());
      storyOnImageAdapter.setLayoutParams(storyOnImageAdapterParams);
    } else {
      storyOnImageAdapterParams.width = this._layoutDims.getWidth();
      storyOnImageAdapterParams.height = this._layoutDims.getHeight();
    }

    if(this._useLayoutWeight) {
      storyOnImageAdapterParams.weight = this._layoutWeight;
    }

    fill(storyOnImageAdapter);

    this._inflated = storyOnImageAdapter;

    super.addOnClickToInflated(BlockData.story(_story));
  }

  private void fill(ViewGroup storyOnImageAdapter) {
    SmartImageViewDl image = (SmartImageViewDl) storyOnImageAdapter.findViewById(R.id.image);

    // The image view may be absent from the chosen layout, so it is only touched when found.
    if(image != null) {
      Media m = null;
      // A MyNews360Story uses its first slideshow link; other stories use their first media item
      // at MEDIUM_96. Both crop from the top and cap the height at the layout width. Any other
      // case hides the image.
      if(_story instanceof MyNews360Story &&
          !((MyNews360Story) _story).getImageLinksSlideshow().isEmpty()) {
        image.useTopCrop(true);
        image.setVisibility(View.VISIBLE);
        image.setMaxHeight(_layoutDims.getWidth());
        image.setUrl(((MyNews360Story) _story).getImageLinksSlideshow().get(0), true);
      } else if(!(_story instanceof MyNews360Story) &&
                _story.getMedia() != null &&_story.getMedia().size() > 0) {
        m = _story.getMedia().get(0);
        ImageSize size = ImageSize.MEDIUM_96;
        image.useTopCrop(true);
        image.setVisibility(View.VISIBLE);
        image.setMaxHeight(_layoutDims.getWidth());
        image.setUrl(m.getBitmapPath(size), true);
      } else {
        image.setVisibility(View.GONE);
      }
    }

    TextView tvTitle = (TextView) storyOnImageAdapter.findViewById(R.id.storyTitle);
    TextView tvDate = (TextView) storyOnImageAdapter.findViewById(R.id.storyDate);
    TextView tvSummary = (TextView) storyOnImageAdapter.findViewById(R.id.storySummary);
    View breakingNewsMark = storyOnImageAdapter.findViewById(R.id.breakingNewsMark);
    SmartImageView cornerMark = (SmartImageView) storyOnImageAdapter.findViewById(R.id.cornerMark);

    tvTitle.setText(_story.getTitle());
    tvSummary.setText(_story.getSummary());

    // For a MyNews360Story, the breaking mark shows only when isBreaking holds and a linear scan
    // finds the id absent from the app's read list. Other stories hide it.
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

    // This runs after the breaking check, so a source link sets the green half-globe corner image
    // and forces the mark visible.
    if(_story.hasSourceLink()) {
      cornerMark.setImageResource(R.drawable.half_globe_green);
      breakingNewsMark.setVisibility(View.VISIBLE);
    }

    // Author and date share one TextView. With an author name the text is "<name> - <date>";
    // otherwise it is just the date.
    String author = "";
    if(_story instanceof MyNews360Story) {
      MyNews360Story story = (MyNews360Story) _story;
      if(story.getAuthorInfo() != null && story.getAuthorInfo().getName() != null) {
        author = story.getAuthorInfo().getName() + " - ";
      }
    }
    String date = _story.getPostDate("MMM d, yyy h:mm a");
    tvDate.setText(author + date);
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
