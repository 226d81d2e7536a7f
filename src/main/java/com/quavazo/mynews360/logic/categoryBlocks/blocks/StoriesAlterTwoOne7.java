/*
 * Builds a vertical block from up to three stories taken off the front of the caller's list: one
 * story with media across the top row, then up to two text-only stories side by side below.
 * createNew, called on a throwaway instance through the static create, removes the chosen stories
 * from the shared list, so the list shrinks by exactly storiesConsumed(). A story counts as having
 * media when it has image ids (for MyNews360Story) or when hasMedia() is true (otherwise), and the
 * first story's type decides which test applies. The view tree is built lazily on the first
 * getView call, and update does nothing until then.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

public class StoriesAlterTwoOne7 extends StoryBlock {
    //Setting boundaries for the story pane layout when 3 stories are present.
    protected static final float WITH_IMAGE_RATIO = 0.67f;
    protected static final float WITHOUT_IMAGE_RATIO = 0.33f;
    /**
     * Holds at most one story, the one for the top row. It can hold a text-only story when none of
     * the first three has media, and it stays null when only one or two non-qualifying stories are
     * taken.
     */
    protected Story[] _storiesWithMedia;
    /**
     * Holds one or two stories for the bottom row; null when a single story with media was taken
     * alone.
     */
    protected Story[] _storiesWithoutMedia;

    /**
     * Instances used only to call createNew get Dimensions(0, 0). Built blocks get (-1, -2), the
     * Android MATCH_PARENT and WRAP_CONTENT values.
     */
    protected StoriesAlterTwoOne7(Dimensions layoutDims) {
        super(layoutDims);
    }

    @Override
    public StoryBlock createNew(Context c, ArrayList<Story> stories, boolean fillEvenly,  boolean isBreaking) {
        StoryBlock block = null;
        if(stories == null || stories.size() == 0)
            return block;
        // Example: with fillEvenly false and two stories, num is 2 and both are taken. With
        // fillEvenly true and two stories, num is 3 and the check below returns null.
        int num = fillEvenly ? 3 : Math.min(stories.size(), 3);
        if(stories.size() < num) //Needs to break stories evenly and this is not enough to do that
            return block;

        block = new StoriesAlterTwoOne7(new Dimensions(-1, -2));
        ((StoriesAlterTwoOne7) block)._context = c;
        block.isBreaking = isBreaking;
        hasMN360Stories = stories.get(0) instanceof MyNews360Story;
        block.hasMN360Stories = hasMN360Stories;
        // Under three stories: only a lone story with media goes to the top slot. Two stories
        // always go to the text slots, even when both have media, and _storiesWithMedia stays
        // null.
        if(stories.size() < 3) {
            if(stories.size() == 1 && (hasMN360Stories && !((MyNews360Story) stories.get(0)).getImageIds().isEmpty() || !hasMN360Stories && stories.get(0).hasMedia())){
                ((StoriesAlterTwoOne7) block)._storiesWithMedia = new Story[1];
                ((StoriesAlterTwoOne7) block)._storiesWithMedia[0] = stories.remove(0);
            }else {
                ((StoriesAlterTwoOne7) block)._storiesWithoutMedia = new Story[Math.min(stories.size(), 2)];
                if (stories.size() > 0)
                    ((StoriesAlterTwoOne7) block)._storiesWithoutMedia[0] = stories.remove(0);
                if (stories.size() > 0)
                    ((StoriesAlterTwoOne7) block)._storiesWithoutMedia[1] = stories.remove(0);
            }
        }else {
            ((StoriesAlterTwoOne7) block)._storiesWithMedia = new Story[1];
            ((StoriesAlterTwoOne7) block)._storiesWithoutMedia = new Story[2];
            // The first story lacks media, so the code scans the first three for one that has
            // media. Example: [A text, B image, C text] puts B on top, then A and C below in their
            // original order. Breaking right after remove(i) keeps the index shift harmless.
            if((hasMN360Stories && ((MyNews360Story) stories.get(0)).getImageIds().isEmpty()) || !hasMN360Stories && !stories.get(0).hasMedia()){
                for(int i = 0; i < num; i ++){
                    if((hasMN360Stories && !((MyNews360Story) stories.get(i)).getImageIds().isEmpty()) || !hasMN360Stories && stories.get(i).hasMedia()){
                        ((StoriesAlterTwoOne7) block)._storiesWithMedia[0] = stories.remove(i);
                        break;
                    }
                }
                // None of the three has media, so the first story fills the top slot anyway and is
                // later drawn without an image.
                if(((StoriesAlterTwoOne7) block)._storiesWithMedia[0] == null)
                    ((StoriesAlterTwoOne7) block)._storiesWithMedia[0] = stories.remove(0);
                ((StoriesAlterTwoOne7) block)._storiesWithoutMedia[0] = stories.remove(0);
                ((StoriesAlterTwoOne7) block)._storiesWithoutMedia[1] = stories.remove(0);
            }else{
                ((StoriesAlterTwoOne7) block)._storiesWithMedia[0] = stories.remove(0);
                ((StoriesAlterTwoOne7) block)._storiesWithoutMedia[0] = stories.remove(0);
                ((StoriesAlterTwoOne7) block)._storiesWithoutMedia[1] = stories.remove(0);
            }
        }
        return block;
    }

    public static StoriesAlterTwoOne7 create(Context c, ArrayList<Story> stories, boolean fillEvenly, boolean isBreaking){
        // Casting a null result still yields null, so callers must check for it.
        return (StoriesAlterTwoOne7)new StoriesAlterTwoOne7(new Dimensions(0, 0)).createNew(c, stories, fillEvenly, isBreaking);
    }

    @Override
    public int storiesConsumed(){
        int size = 0;

        // Counts array slots. Every slot created is filled by one remove, so this equals the
        // number of stories taken from the list.
        size += (_storiesWithMedia == null) ? 0 : _storiesWithMedia.length;
        size += (_storiesWithoutMedia == null) ? 0 : _storiesWithoutMedia.length;
        return size;
    }

    @Override
    public void inflate() {
        StoryItem leftItem;
        StoryItem leftTopItem, rightTopItem;
        LinearLayout root = new LinearLayout(_context);
        LinearLayout linearLayout2 = new LinearLayout(_context);
        LinearLayout linearLayout3 = new LinearLayout(_context);
        // layoutDimens below is this same object, so both rows share one height value.
        Dimensions paneSize = new Dimensions(0, (int)Math.ceil(_layoutDims.getHeight() / 2));
        Dimensions layoutDimens =  paneSize;

        if(_storiesWithMedia != null && _storiesWithMedia.length > 0) {
            boolean hasMedia;
            // Re-tests the top story because it may be the fallback from createNew that has no
            // media. Such a story gets a text-only item.
            hasMedia = (hasMN360Stories && !((MyNews360Story) _storiesWithMedia[0]).getImageIds().isEmpty() || !hasMN360Stories && _storiesWithMedia[0].hasMedia());
            if(hasMedia)
                leftItem = StoryRightImage.create(this._context, _storiesWithMedia[0], isBreaking);
            else
                leftItem = StoryNoImage.create(this._context, _storiesWithMedia[0], isBreaking);
        }else
            leftItem = null;
        // rightTopItem is the first text story and leftTopItem the second; they are added left to
        // right in that order.
        rightTopItem = (_storiesWithoutMedia != null && _storiesWithoutMedia.length > 0) ? StoryNoImage.create(_context, _storiesWithoutMedia[0], isBreaking) : null;
        leftTopItem = (_storiesWithoutMedia != null && _storiesWithoutMedia.length > 1) ? StoryNoImage.create(_context, _storiesWithoutMedia[1], isBreaking) : null;

        root.setTag(this);

        // The children order (top, then the two bottom items) is the order update refreshes them.
        this._children = new ArrayList<>();
        if(leftItem != null)
            this._children.add(leftItem);
        if(rightTopItem != null)
            this._children.add(rightTopItem);
        if(leftTopItem != null)
            this._children.add(leftTopItem);

        root.setLayoutParams(new LinearLayout.LayoutParams(this._layoutDims.getWidth(), -2));
        // 1 is LinearLayout.VERTICAL; the rows use 0, HORIZONTAL.
        root.setOrientation(1);

        if (leftItem != null) {
            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            linearLayout2.setOrientation(0);

            // A top story with media gets at least 250 dip of height; a text-only one gets the
            // plain pane height. Weight 1.0 makes it the only item in its row.
            if(hasMN360Stories && !((MyNews360Story) _storiesWithMedia[0]).getImageIds().isEmpty() || !hasMN360Stories && _storiesWithMedia[0].hasMedia())
                leftItem.setLayoutDims(new Dimensions(0, Math.max(paneSize.getHeight(),  Device.getDIPInt(250))), 1.0f);
            else
                leftItem.setLayoutDims(layoutDimens, 1.0f);
            leftItem.setOnClickListener(this._onClickListener);

            linearLayout2.addView(leftItem.getView());
            root.addView(linearLayout2);
        }
        if (rightTopItem != null) {
            // The horizontal divider is added only when a top row exists above.
            if (leftItem != null)
                root.addView(horizontalDivider());
            linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            linearLayout3.setOrientation(0);

            // Each text item gets weight 0.5 so that two of them split the row evenly.
            rightTopItem.setLayoutDims(layoutDimens, 0.5f);
            rightTopItem.setOnClickListener(this._onClickListener);
            linearLayout3.addView(rightTopItem.getView());

            if (leftTopItem != null){
                linearLayout3.addView(verticalDivider());
                leftTopItem.setLayoutDims(layoutDimens, 0.5f);
                leftTopItem.setOnClickListener(this._onClickListener);
                linearLayout3.addView(leftTopItem.getView());
            }
            root.addView(linearLayout3);
        }
        // Caching the root makes later getView calls reuse this tree and lets update reach the
        // children.
        this._inflated = root;
    }

    @Override
    public void update() {
        // Before inflate there are no children, so the call is a no-op.
        if(_inflated != null && _children != null)
            for(StoryItem child : _children)
                child.update();
    }

    @Override
    public ViewGroup getView() {
        if(_inflated == null)
            this.inflate();

        return _inflated;
    }
}
