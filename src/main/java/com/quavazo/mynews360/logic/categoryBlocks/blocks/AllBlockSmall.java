/*
 * Variant of the lead-plus-four-companions block that uses compact items for every row, shows the
 * category title on the lead item, and ends with a fixed-height footer spacer. Story selection,
 * storiesConsumed, update and lazy getView are inherited unchanged; only creation and layout
 * differ.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabSmallItem;

import java.util.ArrayList;

public class AllBlockSmall extends AllBlock {
  protected AllBlockSmall( Dimensions defaultLayoutDims ) {
    super( defaultLayoutDims );
  }

  @Override
  public StoryBlock createNew( Context context, ArrayList<Story> stories, boolean stretchForFullWidth, boolean isBreakingNews ) {
    AllBlockSmall returnValue = null;

    if ( stories != null && stories.size() >= 1 ) {
      returnValue = new AllBlockSmall( new Dimensions( -1, -2 ) );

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
  public void inflate() {
    LinearLayout mainViewGroup = new LinearLayout( _context );
    mainViewGroup.setLayoutParams( new LinearLayout.LayoutParams( _layoutDims.getWidth(), _layoutDims.getHeight() ) );
    mainViewGroup.setOrientation( LinearLayout.VERTICAL );
    mainViewGroup.setTag( this );

    View footerView = new LinearLayout( _context );

    // Footer height is 15 raw pixels, not converted through Device, so its visible size varies
    // with screen density.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( _layoutDims.getWidth(), 15 );
    

    footerView.setLayoutParams( lp );
    

    AllTabSmallItem item = AllTabSmallItem.create( _context, _storiesWithMedia[0] );
    if ( _useLayoutWeight )
      item.setLayoutDims( _layoutDims, _layoutWeight );
    else
      item.setLayoutDims( _layoutDims );
    // Only the lead item gets the category title; the companion rows below do not.
    item.displayCategoryTitle();
    item.setOnClickListener( _onClickListener );
    item.inflate();

    mainViewGroup.addView( item.getView() );
    mainViewGroup.addView( verticalDivider() );

    _children = new ArrayList<StoryItem>();
    _children.add( item );

    // Empty companion slots are skipped, so having fewer than four matching stories just makes the
    // column shorter.
    for ( Story story : _storiesWithoutMedia ) {
      if ( story == null )
        continue;
      ViewGroup rowViewGroup = new LinearLayout( _context );

      item = AllTabSmallItem.create( _context, story );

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

    // Added after the loop so the spacer sits below the last divider.
    mainViewGroup.addView( footerView );

    _inflated = mainViewGroup;
  }
}
