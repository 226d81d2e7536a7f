/*
 * Turns byte arrays, app resources and downloaded data into bitmaps, shrinking or resizing them,
 * with BitmapCache as the store shared by all callers. The download path runs download360Bitmap
 * into downloadRaw360Bitmap. That method answers from the cache when no URL is given; otherwise it
 * fetches bytes with Download.stream and decodes them in convertToBitmap, which shrinks anything
 * over the device's maximum texture size and caches the result, and scaleBitmap may then fit it to
 * requested dimensions. getScaledBitmap decodes in two passes: a bounds-only read, a sample size
 * from getSampleOptions, then a final resize in the private overload. Decode and scale failures
 * are logged and returned as null.
 */
package com.quavazo.mynews360.logic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.lang.ref.SoftReference;

public abstract class Image
{
	private static final String		TAG							= ":Image";		//$NON-NLS-1$

	/**
	 * Fits the bitmap inside outputDims with one uniform scale factor, so it can grow as well as
	 * shrink; for example 400x200 into 100x100 gives min(100/400, 100/200) = 0.25 and a 100x50
	 * result. Returns the input untouched when outputDims is null and null when scaling fails.
	 * Being synchronized on the class, it never runs at the same time as convertToBitmap, which
	 * calls it.
	 */
	public static synchronized Bitmap scaleBitmap(Bitmap bitmap, Dimensions outputDims, boolean maintainAspectRatio, boolean convertFromDPItoPixels)
	{
		if (outputDims == null)
		{
			return bitmap;
		}

		float destWidth = outputDims.getWidth();
		float destHeight = outputDims.getHeight();
		// When set, each target side goes through Device.getDIP before fitting; the calls in this
		// class all pass false.
		if (convertFromDPItoPixels)
		{
			destWidth = Device.getDIP(outputDims.getWidth());
			destHeight = Device.getDIP(outputDims.getHeight());
		}

		RectF dest = new RectF(0, 0, destWidth, destHeight);
		RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Matrix transform = new Matrix();
		// ScaleToFit.START takes the smaller of the two side ratios for both axes and aligns to
		// the top-left corner, so MSCALE_X and MSCALE_Y read back the same factor and the aspect
		// ratio is kept.
		transform.setRectToRect(source, dest, Matrix.ScaleToFit.START);
		float[] transformValues = new float[9];
		transform.getValues(transformValues);
		// Sides are floored, so a very thin image can reach 0 here; createScaledBitmap then throws
		// IllegalArgumentException, which the Exception catch turns into a null return.
		int newWidth = (int) Math.floor(bitmap.getWidth() * transformValues[Matrix.MSCALE_X]);
		int newHeight = (int) Math.floor(bitmap.getHeight() * transformValues[Matrix.MSCALE_Y]);

		Bitmap toReturn = null;
		try
		{
			toReturn = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}
		catch (OutOfMemoryError e)
		{
			Utils.log_e(TAG, "Unable to scale bitmap: " + e.getMessage(), false); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "Unable to scale bitmap: " + e.getMessage(), false); //$NON-NLS-1$
		}
		return toReturn;
	}

	public static synchronized Bitmap convertToBitmap(byte[] isStream)
	{
		return convertToBitmap(isStream, null, null);
	}

	/**
	 * Decodes the bytes, retrying once after a garbage-collection request if memory runs out, then
	 * shrinks any bitmap wider or taller than Device.getMaxTextureSize() to fit inside it. The
	 * result is cached only when both bitmapId and size are given. Returns null for null input,
	 * undecodable data or a failed shrink.
	 */
	public static synchronized Bitmap convertToBitmap(byte[] isStream, String bitmapId, ImageSize size)
	{
		if (isStream == null)
		{
			return null;
		}

		Bitmap rawBitmap = null;
		try
		{
			rawBitmap = BitmapFactory.decodeByteArray(isStream, 0, isStream.length);
		}
		catch (OutOfMemoryError e)
		{
			// Try it again
			try
			{
				// Asks the VM to reclaim memory before the single retry; a second failure is only
				// logged and leaves rawBitmap null.
				System.gc();
				rawBitmap = BitmapFactory.decodeByteArray(isStream, 0, isStream.length);
			}
			catch (OutOfMemoryError e1)
			{
				Utils.log_e(TAG, "Unable to decode bitmap: " + e1.getMessage(), false); //$NON-NLS-1$
			}
			catch (Exception e1)
			{
				Utils.log_e(TAG, "Unable to decode bitmap: " + e1.getMessage(), false); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "Unable to decode bitmap: " + e.getMessage(), false); //$NON-NLS-1$
		}

		// decodeByteArray also returns null, without throwing, when the bytes are not a format it
		// can decode.
		if (rawBitmap == null)
		{
			return null;
		}

		// Is the bitmap too big?
		if (rawBitmap.getWidth() > Device.getMaxTextureSize().getWidth() || rawBitmap.getHeight() > Device.getMaxTextureSize().getHeight())
		{
			// Bitmap is too large

			Utils.log_i(TAG, "Bitmap too large for device (Scaling). " + "ImageId: " + bitmapId + " | ImageSize: " + size + " | Image Dims: " + rawBitmap.getWidth() + "x" + rawBitmap.getHeight() + " | Max Dims: " + Device.getMaxTextureSize(), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

			// Fitted with a uniform scale, so against a 4096x4096 limit an 8000x2000 image becomes
			// 4096x1024 rather than being squashed.
			rawBitmap = scaleBitmap(rawBitmap, Device.getMaxTextureSize(), false, false);
			if (rawBitmap == null)
			{
				return null;
			}
		}

		// Store reference in cache
		if ((rawBitmap != null && bitmapId != null && size != null))
		{
			// Callers that pass null for the id or the size, such as the one-argument overload and
			// downloadRawBitmap, get nothing cached here.
			BitmapCache.cacheBitmap(rawBitmap, bitmapId, size);
		}

		return rawBitmap;
	}

	/**
	 * Reads only the image header, so no pixel memory is allocated; if the bytes cannot be
	 * decoded, BitmapFactory leaves -1 in outWidth and outHeight, and those come back as the
	 * dimensions. Returns null for null input.
	 */
	public static Dimensions getBitmapDimensions(byte[] bytes)
	{
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		if (bytes == null)
		{
			return null;
		}

		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
		return new Dimensions(bitmapOptions.outWidth, bitmapOptions.outHeight);
	}

	/**
	 * Decodes a drawable resource to fit roughly within width x height. A bounds-only pass gives
	 * the source size, and getSampleOptions converts it with Device.getDIPInt and picks a sample
	 * size; only when that size is above 1 is the sampled result resized further by the private
	 * overload. Otherwise, or if that path yields null, the resource is decoded once more with the
	 * same RGB_565 options.
	 */
	public static Bitmap getScaledBitmap(Resources resources, int imageResId, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, imageResId, options);

		options = getSampleOptions(options, width, height, true);

		Bitmap bitmap = null;
		if (options.inSampleSize > 1)
		{
			bitmap = getScaledBitmap(BitmapFactory.decodeResource(resources, imageResId, options), width, height);
		}
		if (bitmap == null)
		{
			bitmap = BitmapFactory.decodeResource(resources, imageResId, options);
		}
		return bitmap;
	}

	/**
	 * Same two-pass decode as the resource overload, for raw image bytes but without the unit
	 * conversion in getSampleOptions; bytes must not be null, since bytes.length is read directly.
	 */
	public static Bitmap getScaledBitmap(byte[] bytes, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		options = getSampleOptions(options, width, height, false);

		Bitmap bitmap = null;
		if (options.inSampleSize > 1)
		{
			bitmap = getScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), width, height);
		}
		if (bitmap == null)
		{
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		return bitmap;
	}

	/**
	 * Turns the bounds read into decode options: RGB_565, which needs half the memory of
	 * ARGB_8888, bounds-only turned off, and an inSampleSize. The divisor is the smallest whole
	 * number d for which the chosen side divided by d squared no longer exceeds its limit; width
	 * 1000 with maxWidth 300 fails at d = 1 (1000) and passes at d = 2 (250), giving 2.
	 * BitmapFactory divides each side by the sample size, rounded down to a power of two, so that
	 * decode is 500 wide and the private getScaledBitmap finishes the resize.
	 */
	private static BitmapFactory.Options getSampleOptions(BitmapFactory.Options options, int maxWidth, int maxHeight, boolean adjustForDpi)
	{
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		if (adjustForDpi)
		{
			options.outWidth = Device.getDIPInt(options.outWidth);
			options.outHeight = Device.getDIPInt(options.outHeight);
		}

		// A source already inside both limits is decoded at full size.
		if (options.outWidth <= maxWidth && options.outHeight <= maxHeight)
		{
			options.inSampleSize = 1;
		}
		else
		{
			int divisor = 1;
			// Images narrower than they are tall, or with no usable height, are sampled by width;
			// landscape and square ones are sampled by height.
			boolean sampleByWidth = (options.outHeight < 1 || options.outWidth < options.outHeight);
			if (sampleByWidth)
			{
				while ((options.outWidth * (1.0 / Math.pow(divisor, 2)) > maxWidth))
				{
					divisor++;
				}
			}
			else
			{
				while ((options.outHeight * (1.0 / Math.pow(divisor, 2)) > maxHeight))
				{
					divisor++;
				}
			}
			options.inSampleSize = divisor;
		}

		return options;
	}

	/**
	 * Resizes a sampled bitmap toward width x height, measuring it through Device.getDIPInt. When
	 * either side overflows, the side with the larger overflow is set to its target and the other
	 * follows the bitmap's ratio: 500x800 against 300x400 overflows by 200 and 400, so height
	 * stays 400 and width becomes 500 x 400 / 800 = 250. A target of 0 makes that side follow the
	 * other target's ratio. When nothing overflows, or both targets are 0, the sampled bitmap is
	 * returned as it is.
	 */
	private static Bitmap getScaledBitmap(Bitmap sampledBitmap, int width, int height)
	{
		int widthDivisor = Device.getDIPInt(sampledBitmap.getWidth());
		int widthRemainder = (widthDivisor > width) ? (widthDivisor - width) : 0;

		int heightDivisor = Device.getDIPInt(sampledBitmap.getHeight());
		int heightRemainder = (heightDivisor > height) ? (heightDivisor - height) : 0;

		if (widthRemainder > 0 || heightRemainder > 0)
		{
			if (width != 0 && (widthRemainder > heightRemainder || height == 0))
			{
				height = (int) (heightDivisor * ((float) width / widthDivisor));
			}
			else if (height != 0)
			{
				width = (int) (widthDivisor * ((float) height / heightDivisor));
			}
			else
			{
				width = 0;
				height = 0;
			}
		}
		else
		{
			width = 0;
			height = 0;
		}

		// A side that computed to 0, or the no-resize branch above, keeps the sampled bitmap.
		if (height == 0 || width == 0)
		{
			return sampledBitmap; // The sampled bitmap will do
		}
		else
		{
			Bitmap scaledBmp = Bitmap.createScaledBitmap(sampledBitmap, width, height, true); // Scale it
			// createScaledBitmap can hand back the source itself when nothing changes, so the
			// sampled bitmap is recycled only when a separate one was made; the returned bitmap is
			// never recycled here.
			if (scaledBmp != sampledBitmap && scaledBmp != null)
			{
				sampledBitmap.recycle(); // Release the sampled bitmap
			}
			return scaledBmp;
		}
	}

	/**
	 * Fetches through downloadRaw360Bitmap, then fits the result inside scaleToDimensions with
	 * scaleBitmap (a null size keeps the raw bitmap), logging the id, the size and each stage's
	 * dimensions at debug level. Returns null if either step yields nothing.
	 */
	public static Bitmap download360Bitmap(String imageId, ImageSize imageSize, ImageType imageType, Dimensions scaleToDimensions, String fullImageUrl, boolean maintainAspectRatio, DownloadOptions dlOptions)
	{
		String infoText = "Requesting bitmap" + //$NON-NLS-1$
				" - Id: " + imageId + //$NON-NLS-1$
				" | Size: " + imageSize + //$NON-NLS-1$
				" | Requested Dims: " + (scaleToDimensions == null ? "null" : (scaleToDimensions.getWidth() + "x" + scaleToDimensions.getHeight())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Download the raw bitmap
		Bitmap rawBitmap = downloadRaw360Bitmap(imageId, imageSize, fullImageUrl, dlOptions);

		// Make sure null didn't get returned
		if (rawBitmap == null)
		{
			Utils.log_d(TAG, infoText + " | Bitmap was null", false); //$NON-NLS-1$
			return null;
		}

		infoText = infoText + " | Raw Dims: " + rawBitmap.getWidth() + "x" + rawBitmap.getHeight(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Scale it if needed
		rawBitmap = scaleBitmap(rawBitmap, scaleToDimensions, maintainAspectRatio, false);
		if (rawBitmap == null)
		{
			Utils.log_d(TAG, infoText + " | Scaled bitmap was null", false); //$NON-NLS-1$
			return null;
		}

		infoText = infoText + " | Scaled Dims: " + rawBitmap.getWidth() + "x" + rawBitmap.getHeight(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Utils.log_d(TAG, infoText, false);

		return rawBitmap;
	}

	/**
	 * Same fetch as the overload above, with no scaling step.
	 */
	public static Bitmap download360Bitmap(String imageId, ImageSize imageSize, String fullImageUrl, DownloadOptions dlOptions)
	{
		String infoText = "Requesting bitmap" +//$NON-NLS-1$
				" - Id: " + imageId + //$NON-NLS-1$
				" | Size: " + imageSize; //$NON-NLS-1$

		// Download the raw bitmap
		Bitmap rawBitmap = downloadRaw360Bitmap(imageId, imageSize, fullImageUrl, dlOptions);

		// Make sure null didn't get returned
		if (rawBitmap == null)
		{
			Utils.log_d(TAG, infoText + " | Bitmap was null", false); //$NON-NLS-1$
			return null;
		}
		Utils.log_d(TAG, infoText, false);

		return rawBitmap;
	}

	/**
	 * A null URL makes this a cache-only lookup under imageId and imageSize that returns null on a
	 * miss. With a URL it always downloads, then decodes through convertToBitmap and caches the
	 * bitmap under imageId and imageSize.
	 */
	protected static Bitmap downloadRaw360Bitmap(String imageId, ImageSize imageSize, String fullImageUrl, DownloadOptions dlOptions)
	{
		Bitmap rawBitmap = null;
		SoftReference<Bitmap> bitmapRef;
		if (fullImageUrl == null)
		{
			// See if it's in the cache, and return it if so
			bitmapRef = BitmapCache.getBitmap(imageId, imageSize);
			// The cache holds soft references, which the garbage collector may clear under memory
			// pressure, so an empty reference counts as a miss.
			if (bitmapRef == null || bitmapRef.get() == null)
			{
				return null;
			}

			return bitmapRef.get();
		}
		// Download the bitmap
		byte[] isStream = Download.stream(fullImageUrl, dlOptions);

		if (isStream == null)
		{
			return null;
		}

		// Convert stream to bitmap
		rawBitmap = convertToBitmap(isStream, imageId, imageSize);

		if (rawBitmap == null)
		{
			return null;
		}

		// Store it in cache
		BitmapCache.cacheBitmap(rawBitmap, imageId, imageSize);

		return rawBitmap;
	}

	/**
	 * Downloads and decodes without checking the cache first, then caches the bitmap under its URL
	 * rather than under an id and a size.
	 */
	public static Bitmap downloadRawBitmap(String fullImageUrl, DownloadOptions dlOptions)
	{
		Bitmap rawBitmap = null;

		byte[] isStream = Download.stream(fullImageUrl, dlOptions);

		if (isStream == null)
		{
			return null;
		}

		// Convert stream to bitmap
		rawBitmap = convertToBitmap(isStream, null, null);

		if (rawBitmap == null)
		{
			return null;
		}

		// Store it in cache
		BitmapCache.cacheBitmap(rawBitmap, fullImageUrl);

		return rawBitmap;
	}
	
	/**
	 * References the cache by a hash of the full path rather than by an image id
	 */
	public static Bitmap downloadAlbumBitmap(Dimensions imageSize, String fullImageUrl, DownloadOptions dlOptions)
	{
		// Album art is always cached and looked up at MEDIUM_96, whatever the imageSize dimensions
		// are; those only steer the scaling after a download on a cache miss.
		ImageSize desiredSize = ImageSize.MEDIUM_96;
		
		// Build unique key
		String imageId = Hasher.sha256(fullImageUrl).asHex();
		
		// See if it's in the cache, and return it if so
		SoftReference<Bitmap> bitmapRef = BitmapCache.getBitmap(imageId, desiredSize);
		if (bitmapRef != null && bitmapRef.get() != null)
		{
			return bitmapRef.get();
		}
		
		// Not in cache, so go download it
		return download360Bitmap(imageId, desiredSize, ImageType.IMAGE, imageSize, fullImageUrl, false, dlOptions);
	}
}
