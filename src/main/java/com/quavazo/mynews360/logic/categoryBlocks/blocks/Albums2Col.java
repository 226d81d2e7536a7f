/*
 * Builds a block showing up to two album stories side by side in one horizontal row, each taking
 * half the width. Creation pulls one or two stories off the shared list. Inflate lays out the row
 * with a vertical divider between the tiles, and adds an empty half-width placeholder when only
 * one story was taken. The view is built lazily by getView, and update forwards to the tiles only
 * after that.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AlbumOnImage;

import java.util.ArrayList;

public class Albums2Col extends StoryBlock {
  protected Story[]             _stories;

  protected Albums2Col( Dimensions defaultLayoutDims ) {
    super( defaultLayoutDims );
  }

  public StoryBlock createNew( Context context, ArrayList<Story> stories, boolean stretchForFullWidth, boolean isBreakingNews ) {
    Albums2Col returnValue = null;

    if ( stories != null && stories.size() != 0 ) {
      // In full-width mode a lone story is refused: null is returned and the list is left
      // untouched, so another block type can take that story.
      if ( stretchForFullWidth && stories.size() < 2 )
        return null;

      // Block height is fixed at 500 dp; each column later gets half of it.
      returnValue = new Albums2Col( new Dimensions( -1, Device.getDIPInt( 500 ) ) );
      returnValue._context = context;
      returnValue.isBreaking = isBreakingNews;

      int arrayLength;

      // Array length follows what is available: one story gives a one-slot array, two or more give
      // two, and storiesConsumed reports that length.
      if ( stories.size() <= 1 )
        arrayLength = 1;
      else
        arrayLength = 2;

      returnValue._stories = new Story[arrayLength];
      returnValue._stories[0] = stories.remove( 0 );
      if ( stories.size() > 0 )
        returnValue._stories[1] = stories.remove( 0 );

    }

    return returnValue;
  }

  /**
   * Convenience entry point that builds a throwaway prototype only to call createNew; it returns
   * null in the same cases, for example an empty list.
   */
  public static Albums2Col create( Context context, ArrayList<Story> stories, boolean stretchForFullWidth, boolean isBreakingNews ) {
    return (Albums2Col) new Albums2Col( new Dimensions( 0, 0 ) ).createNew( context, stories, stretchForFullWidth, isBreakingNews );
  }

  @Override
  public int storiesConsumed() {
    return _stories == null ? 0 : _stories.length;
  }

  @Override
  public void inflate() {
    LinearLayout mainViewGroup = new LinearLayout( _context );
    LinearLayout rowViewGroup = new LinearLayout( _context );

    AlbumOnImage item1 = AlbumOnImage.create( _context, _stories[0] );
    AlbumOnImage item2 = null;

    if ( _stories.length == 2 )
      item2 = AlbumOnImage.create( _context, _stories[1] );
    
    // With the 500 dp height this gives 250 dp per tile; the width of 0 plus weight 0.5 below lets
    // the row split its width evenly between the columns.
    int defaultImageHeight =  (int) Math.ceil(  _layoutDims.getHeight() / 2);

    Dimensions colSize = new Dimensions( 0, defaultImageHeight );

    mainViewGroup.setTag( this );

    _children = new ArrayList<StoryItem>();
    _children.add( item1 );
    if ( item2 != null )
      _children.add( item2 );

    rowViewGroup.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
    rowViewGroup.setOrientation( LinearLayout.HORIZONTAL );

    item1.setLayoutDims( colSize, 0.5f );
    item1.setOnClickListener( _onClickListener );
    item1.setCustomSettings( true, true );

    rowViewGroup.addView( item1.getView() );

    if ( item2 != null ) {
      item2.setLayoutDims( colSize, 0.5f );
      item2.setOnClickListener( _onClickListener );
      item2.setCustomSettings( true, true );

      rowViewGroup.addView( verticalDivider() );
      rowViewGroup.addView( item2.getView() );
    } else {
      // A placeholder with the same 0.5 weight keeps the single tile at half width instead of
      // letting it fill the whole row.
      LinearLayout temp = new LinearLayout( _context );
      LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams( colSize.getWidth(), colSize.getHeight() );
      llParams.weight = 0.5f;

      temp.setLayoutParams( llParams );

      rowViewGroup.addView( verticalDivider() );
      rowViewGroup.addView( temp );
    }

    mainViewGroup.setLayoutParams( new LinearLayout.LayoutParams( _layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT ) );
    mainViewGroup.setOrientation( LinearLayout.VERTICAL );
    mainViewGroup.addView( rowViewGroup );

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
