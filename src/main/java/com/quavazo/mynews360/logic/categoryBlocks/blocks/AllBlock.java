/*
 * Builds a vertical block of one lead story with an image and up to four text stories from the
 * same category. createNewI picks the lead and its companions by removing them from the shared
 * list. Inflate stacks an image item, then a story item for each filled slot, each followed by a
 * divider. Views are built lazily in getView, and update forwards to the items only after
 * inflation.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabImageItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabStoryItem;

import java.util.ArrayList;

public class AllBlock extends StoryBlock {
  protected Story[]             _storiesWithMedia;
  protected Story[]             _storiesWithoutMedia;

  protected AllBlock( Dimensions defaultLayoutDims ) {
    super( defaultLayoutDims );
  }

  /**
   * The lead is the first story with media among the first five, else whatever sits at index 0.
   * Then up to four stories whose category id equals the lead's are removed in list order,
   * wherever they sit. Example: [A cat1 no media, B cat2 media, C cat2, D cat1, E cat2] yields
   * lead B, companions C and E, two empty slots, and leaves [A, D] in the list.
   */
  protected boolean createNewI( ArrayList<Story> stories, Story[] storiesWithMedia, Story[] storiesWithoutMedia ) {
    if ( stories == null || stories.size() < 1 )
      return false;

    int i = 0;
    int maxI = Math.min( 5, stories.size() );

    for ( ; i < maxI; i++ ) {
      if ( stories.get( i ) != null && stories.get( i ).hasMedia() ) {
        storiesWithMedia[0] = stories.remove( i );
        break;
      }
    }

    if ( storiesWithMedia[0] == null ) {
      storiesWithMedia[0] = stories.remove( 0 );
    }

    // The cap is taken after the lead is removed, so with only three stories left at most three
    // companions are sought.
    int maxRemove = Math.min( 4, stories.size() );

    for ( i = 0; i < maxRemove; i++ ) {
      int iToRemove = findMatchingCatId( stories, storiesWithMedia[0].getCategoryId() );
      if ( iToRemove <= -1 )
        break;

      storiesWithoutMedia[i] = stories.remove( iToRemove );
    }

    return true;
  }

  /**
   * Linear scan returning the first index whose category id matches, skipping null entries, or -1
   * when none matches.
   */
  private int findMatchingCatId( ArrayList<Story> stories, long catId ) {
    int i = 0;
    for ( ; i < stories.size(); i++ ) {
      if ( stories.get( i ) != null && stories.get( i ).getCategoryId() == catId )
        return i;
    }

    return -1;
  }

  @Override
  public StoryBlock createNew( Context context, ArrayList<Story> stories, boolean stretchForFullWidth, boolean isBreakingNews ) {
    AllBlock returnValue = null;

    if ( stories != null && stories.size() != 0 ) {
      returnValue = new AllBlock( new Dimensions( -1, -2 ) );

      returnValue._context = context;
      returnValue.isBreaking = isBreakingNews;
      returnValue._storiesWithMedia = new Story[1];
      returnValue._storiesWithoutMedia = new Story[4];
    } else {
      return null;
    }

    if ( !createNewI( stories, returnValue._storiesWithMedia, returnValue._storiesWithoutMedia ) )
      return null;

    return returnValue;
  }

  @Override
  public int storiesConsumed() {
    // Counts array slots, so for a block built by createNew it is 5 however many companion slots
    // were filled.
    return _storiesWithMedia.length + _storiesWithoutMedia.length;
  }

  @Override
  public void inflate() {
    LinearLayout mainViewGroup = new LinearLayout( _context );
    mainViewGroup.setLayoutParams( new LinearLayout.LayoutParams( _layoutDims.getWidth(), _layoutDims.getHeight() ) );
    mainViewGroup.setOrientation( LinearLayout.VERTICAL );
    mainViewGroup.setTag( this );

    StoryItem item = AllTabImageItem.create( _context, _storiesWithMedia[0] );

    if ( _useLayoutWeight )
      item.setLayoutDims( _layoutDims, _layoutWeight );
    else
      item.setLayoutDims( _layoutDims );

    item.setOnClickListener( _onClickListener );
    item.inflate();

    mainViewGroup.addView( item.getView() );
    mainViewGroup.addView( verticalDivider() );

    _children = new ArrayList<StoryItem>();
    _children.add( item );

    // Null slots are companions createNewI could not find; they are skipped, so the block just
    // gets shorter.
    for ( Story story : _storiesWithoutMedia ) {
      if ( story == null )
        continue;
      ViewGroup rowViewGroup = new LinearLayout( _context );

      item = AllTabStoryItem.create( _context, story );

      item.setLayoutDims( _layoutDims );

      if ( _useLayoutWeight )
        item.setLayoutDims( _layoutDims, _layoutWeight );
      else
        item.setLayoutDims( _layoutDims );

      item.setOnClickListener( _onClickListener );
      item.inflate();
      

      mainViewGroup.addView( item.getView() );
      mainViewGroup.addView( verticalDivider() );

      _children.add( item );
    }

    _inflated = mainViewGroup;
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
