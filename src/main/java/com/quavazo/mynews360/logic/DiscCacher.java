package com.quavazo.mynews360.logic;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Per-folder cache under the app-wide cache directory. Once the folder reaches its size limit, the
 * oldest files are removed until it is under 70% of that limit.
 */
public class DiscCacher extends DiscCacherBase
{
	private static final String TAG = "==DiscCacher==";

	private String mCacheDir = "";
	private long mRequestedDiscSpace = 0;
	private long mMaxCacheSize = 0;
	private long mCurrentCacheSize = 0;

	/**
	 * Constructor for the DiscCacher.
	 *
	 * @param cacheDir
	 *            - The name of the folder whose contents we want to cache
	 *            (resources should be appended to the end, e.g. 'teams/101').
	 * @param requestedDiscSpaceMB
	 *            - The amount of space in MB that we would like to use for the
	 *            cache. This 'request' is a suggestion. If we do not have the
	 *            requested amount of disc space available, the remaining disc
	 *            space less 5MB will be used.
	 */
	public DiscCacher(final String cacheDir, final int requestedDiscSpaceMB)
	{
		mCacheDir = cacheDir;
		mRequestedDiscSpace = requestedDiscSpaceMB * 1024 * 1024;
		// Cleaning here also sets mMaxCacheSize. If the directory cannot be obtained, the limit
		// stays 0 and every write is refused.
		cleanDiscCache();
	}

	private synchronized void cleanDiscCache()
	{
		// 1. Get Cache Dir
		final File cacheDirFile = getCacheDirectory();
		if (cacheDirFile == null) return;

		// 2. Get Cache Size and Max Size
		mCurrentCacheSize = getDirectorySize(cacheDirFile);
		mMaxCacheSize = requestCacheSize(mRequestedDiscSpace);

		// 3. We may not need to clean the disc cache
		if (mCurrentCacheSize < mMaxCacheSize) return;

		// 4. Clean disc
		Utils.log_i(TAG, "Cleaning. CurSize: " + (mCurrentCacheSize / 1026.0f) + " MB | MaxSize: " + (mMaxCacheSize / 1026.0f) + " MB", false);

		final ArrayList<File> files = getDiscCacheFiles(cacheDirFile, new ArrayList<File>());
		// Sorts oldest first by last-modified time. That is why reads and writes refresh the
		// timestamp: recently used files survive eviction.
		Collections.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(final File file1, final File file2)
			{
				final Long file1LastModified = file1.lastModified();
				final Long file2LastModified = file2.lastModified();

				return file1LastModified.compareTo(file2LastModified);
			}
		});

		// Trimming to below 70% leaves headroom, so cleaning does not run again on every write.
		// For example, a 100 MB limit trims to below 70 MB.
		final long fileSizeTarget = (long) (mMaxCacheSize * 0.70); // Shrink the cache below 70 Percent of the max size.

		// The list includes files in subfolders.
		for (int i = 0; i < files.size(); i++)
		{
			if (mCurrentCacheSize < fileSizeTarget) break;

			// Remove the oldest files until the cache is below the target size.
			mCurrentCacheSize -= files.get(i).length();
			files.get(i).delete();
		}
	}

	/**
	 * Completely erases all data in the current disc cache.
	 */
	public synchronized void deleteDiscCache()
	{
		final File cacheDir = getCacheDirectory();
		deleteDiscCache(cacheDir);
	}

	private File getCacheDirectory()
	{
		final File appWideCacheDirectory = DiscCacherBase.getAppWideCacheDirectory();

		final File cacheDir = new File(Utils.combinePaths(true, appWideCacheDirectory, mCacheDir));
		if (cacheDir.exists() || cacheDir.mkdirs()) return cacheDir;

		return null;
	}

	private File getCacheFile(final String filename)
	{
		final File cacheDir = getCacheDirectory();
		if (cacheDir == null) return null;

		return new File(cacheDir, filename);
	}

	private File getCacheFileForReading(final String filename)
	{
		final File file = getCacheFile(filename);

		if (file == null || !file.exists()) return null;
		if (!file.canRead()) return null;

		return file;
	}

	private File getCacheFileForWriting(final String filename)
	{
		// 1. Clean up Cache.
		cleanDiscCache();
		// The limit is zero or less when free disc space plus current cache size is 5 MB or less.
		if (mMaxCacheSize <= 0)
		{
			Utils.log_e(TAG, "Unable to create file: Out of disc space. File: " + filename, false);
			return null;
		}

		// 2. Use Cache Directory to obtain cache file.
		final File file = getCacheFile(filename);

		if (file == null)
		{
			Utils.log_e(TAG, "Unable to create file: No cache file. File: " + filename, false);
			return null;
		}

		// 3. Create file if it does not exist.
		if (!file.exists())
		{
			try
			{
				// A false result means the file appeared between the exists check and the create.
				if (!file.createNewFile())
				{
					Utils.log_e(TAG, "Unable to create file: File already exists. File: " + filename, false);
					return null;
				}
			}
			catch (final IOException ex)
			{
				Utils.log_e(TAG, "Unable to create file. File: " + filename + " | Ex: " + ex.getMessage(), false);
				return null;
			}

			if (!file.exists())
			{
				Utils.log_e(TAG, "Unable to create file. File: " + filename, false);
				return null;
			}
		}

		if (!file.canWrite())
		{
			Utils.log_e(TAG, "Unable to create file: No write access. File: " + filename, false);
			return null;
		}

		return file;
	}

	public boolean saveBitmap(final Bitmap bitmap, final String filename)
	{
		final File file = getCacheFileForWriting(filename);
		if (file == null) return false;
		Utils.log_d(TAG, "Saving bitmap to Disc " + filename, false);

		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			// JPEG keeps no transparency. The filename's extension is not consulted.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			try
			{
				// Closes before logging so file.length() reports the flushed size. The second
				// close in finally has no further effect.
				fos.close();
			}
			catch (final IOException ex)
			{
			}
			Utils.log_d(TAG, "Bitmap successfully saved to Disc " + file.toString() + " | fileSize: " + file.length(), false);

			return true;
		}
		catch (final Exception ex)
		{
			Utils.log_e(TAG, "Unable to save bitmap to Disc " + filename, false);
		}
		finally
		{
			if (fos != null) try
			{
				fos.close();
			}
			catch (final IOException ex)
			{
			}
		}
		return false;
	}

	public boolean saveFile(final byte[] data, final String filename)
	{
		final File file = getCacheFileForWriting(filename);
		if (file == null) return false;
		Utils.log_d(TAG, "Saving file to Disc " + filename, false);

		// Write to File ..
		try (FileOutputStream outStream = new FileOutputStream(file))
		{
			outStream.write(data);

		}
		catch (final Exception ignore)
		{
			Utils.log_e(TAG, "Unable to save file to Disc " + filename, false);
			return false;
		}

		Utils.log_d(TAG, "File successfully saved to Disc " + file.toString() + " | fileSize: " + file.length(), false);

		return true;
	}

	/**
	 * Get file from disc cache. For reading raw bytes. Note: Be sure to refresh
	 * (set last modified timestamp) after done using the file if the last
	 * modified timestamp is important.
	 *
	 * @return File is sucessfull.
	 */
	public File getFile(final String filename)
	{
		String logEntry = "Retrieving file from disc. Filename: " + (filename == null ? "NULL" : filename);

		if (filename == null)
		{
			Utils.log_e(TAG, logEntry + "\nError! Invalid Parameters.", false);
			return null;
		}

		final File file = getCacheFileForReading(filename);
		if (file == null)
		{
			Utils.log_i(TAG, logEntry + "\nNo file found.", false);
			return null;
		}
		logEntry += " | Path: " + file.toString() + " | File Size: " + file.length();

		Utils.log_i(TAG, logEntry + "\nSuccess!", false);
		return file;
	}

	/**
	 * Delete a file from the disc cache.
	 */
	public void deleteFile(final String filename)
	{
		final File file = getCacheFile(filename);
		String logEntry = "Deleting file from cache. Filename: " + (filename == null ? "NULL" : filename);

		if (file == null || !file.exists())
		{
			Utils.log_i(TAG, logEntry + "\nFailed", false);
			return;
		}
		if (file.delete()) Utils.log_i(TAG, logEntry + "\nSuccess", false);
		else Utils.log_i(TAG, logEntry + "\nFailed", false);

	}

	public boolean saveDownloadedData(final byte[] data, final String filename)
	{
		String logEntry = "Saving json to disc. Filename: " + (filename == null ? "NULL" : filename) + " | Payload Size: " + (data == null ? "NULL" : data.length);

		if ((data == null) || (filename == null))
		{
			Utils.log_e(TAG, logEntry + "\nError! Invalid Parameters.", false);
			return false;
		}

		final File file = getCacheFileForWriting(filename);
		if (file == null)
		{
			Utils.log_e(TAG, logEntry + "\nError! No file found.", false);
			return false;
		}
		logEntry += " | Path: " + file.toString();

		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream(file);
			outStream.write(data);

			// Set the timestamp on the file to now.
			file.setLastModified(System.currentTimeMillis());
		}
		catch (final Exception ex)
		{
			Utils.log_e(TAG, logEntry + "\nError! Unable to write to file. Ex: " + ex.getMessage(), false);
			return false;
		}
		finally
		{
			if (outStream != null) try
			{
				outStream.close();
			}
			catch (final IOException ex)
			{
			}
		}

		logEntry += " | File Size: " + file.length();

		Utils.log_i(TAG, logEntry + "\nSuccess!", false);
		return true;
	}

	public byte[] getDownloadedData(final String filename)
	{
		String logEntry = "Retrieving json from disc. Filename: " + (filename == null ? "NULL" : filename);

		if (filename == null)
		{
			Utils.log_e(TAG, logEntry + "\nError! Invalid Parameters.", false);
			return null;
		}

		final File file = getCacheFileForReading(filename);
		if (file == null)
		{
			Utils.log_i(TAG, logEntry + "\nNo file found.", false);
			return null;
		}
		logEntry += " | Path: " + file.toString() + " | File Size: " + file.length();

		byte[] payload = null;
		// Read Input Stream
		try (final InputStream inStream = new FileInputStream(file))
		{

			// Read in data to buffer
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads in 10 KB chunks until end of stream. For an empty file the payload is a
			// zero-length array.
			final byte[] data = new byte[10240];
			int nRead;
			while ((nRead = inStream.read(data)) != -1)
				buffer.write(data, 0, nRead);

			payload = buffer.toByteArray();

			// Set the timestamp on the file to now.
			file.setLastModified(System.currentTimeMillis());
		}
		catch (final Exception ex)
		{
			Utils.log_e(TAG, logEntry + "\nError! Unable to write to file. Ex: " + ex.getMessage(), false);
			return null;
		}

		logEntry += " | Payload Size: " + payload.length;

		Utils.log_i(TAG, logEntry + "\nSuccess!", false);
		return payload;
	}

	public Bitmap getBitmap(final String filename)
	{
		final File file = getCacheFileForReading(filename);
		if (file == null) return null;
		Utils.log_d(TAG, "Retrieving bitmap from Disc " + file.toString(), false);
		// Read Input Stream
		try (final InputStream inStream = new FileInputStream(file))
		{

			// Read in data to buffer and when done, convert to Bitmap
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] data = new byte[10240];
			int nRead;
			while ((nRead = inStream.read(data)) != -1)
				buffer.write(data, 0, nRead);

			return Image.convertToBitmap(buffer.toByteArray());
		}
		catch (final Exception ex)
		{
			Utils.log_e(TAG, "Unable to decode bitmap " + file.toString(), false);
			return null;
		}
	}

}
