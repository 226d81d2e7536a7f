/*
 * Holds a title, image URL and tag for one slider entry, plus optional image bytes. The two
 * loaders fill the bytes lazily and keep them once they are non-null. Equality and hashing look
 * only at the three strings, so two items with the same text match whether or not their bytes are
 * loaded.
 */
package com.quavazo.mynews360;

import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Utils;

public class SliderItem
{
	public String	Title;
	public String	ImageUrl;
	public String	Tag;

	// this one is not required
	public byte[]	BitmapData;

	public SliderItem(String title, String imageurl, String tag)
	{
		Title = title;
		ImageUrl = imageurl;
		Tag = tag;
	}

	public boolean downloadBitmapData()
	{
		// Fetches only when no bytes are held yet and a URL exists; a null result leaves
		// BitmapData null, so a later call tries again.
		if(BitmapData == null && ImageUrl != null)
			BitmapData = Download.stream(ImageUrl, DownloadOptions.checkDisc());

		return BitmapData != null;
	}

	/**
	 * @return true if the image data is loaded, looking only in the disc cache, false otherwise.
	 */
	public boolean checkCacheForBitmap()
	{
		// Uses the disc-only download option, so this never reaches the network.
		if(BitmapData == null)
			BitmapData = Download.stream(ImageUrl, DownloadOptions.discOnly());

		return BitmapData != null;
	}

	@Override
	public boolean equals(Object object)
	{
		boolean equal = false;

		if (object!= null && object instanceof SliderItem )
		{
			SliderItem slider = (SliderItem) object;

			equal = (Utils.safeEquals(this.Title, slider.Title) && Utils.safeEquals(this.ImageUrl, slider.ImageUrl) &&
						Utils.safeEquals(this.Tag, slider.Tag));
		}

		return equal;
	}

	@Override
	public int hashCode ()
	{
		// Built as ((991*991 + h(Title))*991 + h(ImageUrl))*991 + h(Tag), with int overflow
		// wrapping; it uses the same three fields as equals, which keeps equal items' hashes
		// equal.
		int hash = 991;

		hash = hash * 991 + Utils.hashCode(Title);
		hash = hash * 991 + Utils.hashCode(ImageUrl);
		hash = hash * 991 + Utils.hashCode(Tag);
		return hash;
	}

}
