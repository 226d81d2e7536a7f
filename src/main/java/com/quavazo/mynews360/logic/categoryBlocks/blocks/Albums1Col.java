/*
 * Builds a feed block that shows a single story as one full-width album tile. A prototype
 * instance's createNew takes the first story off the shared list and returns a fresh block. The
 * view is built lazily on the first getView call, and update only refreshes the tile once that
 * view exists.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AlbumOnImage;

import java.util.ArrayList;

public class Albums1Col extends StoryBlock {
  protected Story             _story;

  protected Albums1Col( Dimensions defaultLayoutDims ) {
    super( defaultLayoutDims );
  }

  /**
   * Works as a factory on an existing instance: it removes index 0 from the caller's list, so the
   * next block built from the same list starts at the following story. Returns null for a null or
   * empty list. The sizes -1 and -2 are Android's match-parent and wrap-content values.
   */
  public StoryBlock createNew( Context context, ArrayList<Story> stories, boolean stretchForFullWidth, boolean isBreakingNews ) {
    Albums1Col returnValue = null;

    if ( stories != null && stories.size() != 0 ) {
      Story story = stories.remove( 0 );
      returnValue = new Albums1Col( new Dimensions( -1, -2 ) );
      returnValue._context = context;
      returnValue._story = story;
      returnValue.isBreaking = isBreakingNews;
    }

    return returnValue;
  }

  @Override
  public int storiesConsumed() {
    // One only after createNew has set a story; a bare prototype reports zero.
    return _story == null ? 0 : 1;
  }

  @Override
  public void inflate() {
    LinearLayout viewGroup = new LinearLayout( _context );
    

    StoryItem item = AlbumOnImage.create( _context, _story );
    item.setLayoutDims( _layoutDims );
    item.setOnClickListener( _onClickListener );
    item.inflate();

    viewGroup.setLayoutParams( new LinearLayout.LayoutParams( _layoutDims.getWidth(), _layoutDims.getHeight() ) );
    viewGroup.setTag( this );

    viewGroup.addView( item.getView() );

    _children = new ArrayList<StoryItem>();
    _children.add( item );

    _inflated = viewGroup;
  }

  @Override
  public void update() {
    if ( _inflated != null && _children != null ) {
      for ( StoryItem item : _children )
        item.update();
    }
  }

  @Override
  public ViewGroup getView() {
    if ( _inflated == null )
      inflate();
    return _inflated;
  }
}
