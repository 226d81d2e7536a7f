/*
 * Builds a two-column row of compact AllBlockSmall groups drawn one after another from a shared
 * story list. Columns are sized and attached only after the row's first layout pass, when its
 * measured width is known. Listeners and updates are passed down to both groups. It mirrors the
 * regular two-column block except for the kind of child block it creates.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

import java.util.ArrayList;

public class AllBlockSmall2Col extends StoryBlock {
  protected StoryBlock          _leftBlock;
  protected StoryBlock          _rightBlock;

  protected AllBlockSmall2Col( Dimensions defaultLayoutDims ) {
    super( defaultLayoutDims );
  }

  public StoryBlock createNew( Context context, ArrayList<Story> stories, boolean stretchForFullWidth, boolean isBreakingNews ) {
    AllBlockSmall2Col returnValue = null;

    if ( stories == null || stories.size() < 1 )
      return null;

    returnValue = new AllBlockSmall2Col( new Dimensions( -1, -2 ) );
    AllBlockSmall block = new AllBlockSmall( new Dimensions( -1, -2 ) );

    returnValue._context = context;
    returnValue.isBreaking = isBreakingNews;

    // The left block is created first and takes the earliest stories; the right takes what remains
    // and is null if the left group emptied the list. The left block is not null here, since at
    // least one story was present.
    returnValue._leftBlock = block.createNew( context, stories, stretchForFullWidth, isBreakingNews );
    returnValue._rightBlock = block.createNew( context, stories, stretchForFullWidth, isBreakingNews );

    return returnValue;
  }

  @Override
  public int storiesConsumed() {
    if ( _leftBlock == null && _rightBlock == null )
      return 0;
    if ( _leftBlock != null && _rightBlock == null )
      return _leftBlock.storiesConsumed();
    if ( _leftBlock == null && _rightBlock != null )
      return _rightBlock.storiesConsumed();

    return _leftBlock.storiesConsumed() + _rightBlock.storiesConsumed();
  }

  @Override
  public void inflate() {
    final LinearLayout viewGroup = new LinearLayout( _context );
    viewGroup.setLayoutParams( new LinearLayout.LayoutParams( _layoutDims.getWidth(), _layoutDims.getHeight() ) );
    viewGroup.setOrientation( LinearLayout.HORIZONTAL );
    viewGroup.setTag( this );

    // Deferred until the first global layout because the column width depends on getMeasuredWidth,
    // which is not known before the row is measured. The listener detaches itself at once so the
    // children are added a single time.
    viewGroup.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Utils.removeGlobalListener( viewGroup, this );

        Device.getDIPInt( 1 );
        // This is half of what remains after the divider measure; with 720 measured and a divider
        // of 2, each column gets 359.
        int widthUnit = ( viewGroup.getMeasuredWidth() - StoryItem.getVerticalDividerMeasure() ) / 2;

        _leftBlock.setLayoutDims( new Dimensions( widthUnit, _layoutDims.getHeight() ) );
        if ( _rightBlock != null )
          _rightBlock.setLayoutDims( new Dimensions( widthUnit, _layoutDims.getHeight() ) );

        ViewGroup leftViewGroup = _leftBlock.getView();
        ViewGroup rightViewGroup = null;
        
        if ( _rightBlock != null )
          rightViewGroup = _rightBlock.getView();

        viewGroup.addView( leftViewGroup );
        if ( _rightBlock != null ) {
          // The gap between columns is a 10 dp margin view; when there is no right column, no gap
          // is added.
          viewGroup.addView( verticalMargin( Device.getDIPInt(10) ) );
          viewGroup.addView( rightViewGroup );
        }

      }
    } );

    _inflated = viewGroup;
  }

  @Override
  public void update() {
    if ( _leftBlock != null )
      _leftBlock.update();

    if ( _rightBlock != null )
      _rightBlock.update();
  }

  @Override
  public ViewGroup getView() {
    if ( _inflated == null )
      inflate();
    return _inflated;
  }

  @Override
  public void setOnClickListener( StoryItem.OnClickListener onClickListener ) {
    super.setOnClickListener( onClickListener );
    if ( _leftBlock != null )
      _leftBlock.setOnClickListener( onClickListener );
    if ( _rightBlock != null )
      _rightBlock.setOnClickListener( onClickListener );
  }
}
