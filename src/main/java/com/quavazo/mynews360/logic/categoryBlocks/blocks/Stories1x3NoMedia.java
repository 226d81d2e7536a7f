/*
 * Reuses the StoriesNoImages3x2 block, changing only the inherited _fillTo, which it sets to 3
 * after the parent constructor runs.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import com.quavazo.mynews360.logic.Dimensions;

public class Stories1x3NoMedia  extends StoriesNoImages3x2 {
	protected Stories1x3NoMedia(Dimensions defaultLayoutDims) {
		super(defaultLayoutDims);

		_fillTo = 3;
	}
}
