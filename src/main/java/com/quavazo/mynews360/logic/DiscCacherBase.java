package com.quavazo.mynews360.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavazo.mynews360.MyNewsApp;

import java.io.File;
import java.util.ArrayList;

public abstract class DiscCacherBase
{
	private static final String TAG = "==DiscCacherBase==";
	/**
	 * Preference file that stores the last app version code seen.
	 */
	private static final String PREFS_ACCESS = "MyTeamScoop_DiscCacherBase";

	private static long mLastKnownDirSize = 0;
	private static long mDirSizeCheckTime = 0;
	private static boolean mInitialized = false;
	private static Context mContext;

	/**
	 * The DiscCacherBase class must be initialized before it is used. Otherwise
	 * the getAppWideCacheDirectory method will not function.
	 */
	public static void initialize(final Context context)
	{
		// Only the first context is kept. Later calls, with any context, do nothing.
		if (mInitialized) return;

		mInitialized = true;
		mContext = context;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_ACCESS, 0);
		final int appVersionCode = prefs.getInt("appVersionCode", -1);
		// When the version code is new or changes, the whole app-wide cache is wiped, so no files
		// from another version are read.
		if ((appVersionCode == -1) || (appVersionCode != MyNewsApp.getAppVersion()))
		{
			prefs.edit().putInt("appVersionCode", MyNewsApp.getAppVersion()).commit();
			deleteDiscCache(getAppWideCacheDirectory());
		}
	}

	/**
	 * The MyTeamScoop App Wide Cache Directory.
	 *
	 * @return File system object that should already exist.
	 */
	public static File getAppWideCacheDirectory()
	{
		// Find Cache Directory
		File mainCacheDir = mContext.getExternalCacheDir();
		if (mainCacheDir == null)
		{
			// Could be mounted cache, try internal.
			Utils.log_i(TAG, "No External Cache Dir, attempting to use Internal Cache Dir", false);
			mainCacheDir = mContext.getCacheDir();
			if (mainCacheDir == null)
			{
				Utils.log_i(TAG, "No Internal Cache Dir", false);
				return null;
			}
		}

		// Each publisher or portal id gets its own subfolder, so their caches stay separate.
		final File cacheDir = new File(Utils.combinePaths(true, mainCacheDir, "MyTeamScoop", App360.isEnabled() ? App360.getPublisherId() : AppMts.getPortalId()));
		if (cacheDir.exists() || cacheDir.mkdirs()) return cacheDir;

		Utils.log_e(TAG, "Unable to Create App Wide Cache Dir", false);
		return null;
	}

	protected static synchronized long getDirectorySize(final File dir)
	{
		// Returns -1 for a missing path or a non-directory.
		if ((dir == null) || !dir.exists() || !dir.isDirectory()) return -1;

		// Don't check the dir size more than once every 5 seconds. Its O(n) based on the number of files so let's
		// not do it more than we have to. We'll just return the last known size.
		if (mDirSizeCheckTime > System.currentTimeMillis()) return mLastKnownDirSize;

		mDirSizeCheckTime = System.currentTimeMillis() + (5 * 1000);
		long size = 0;
		final File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			// Recursive call if it's a directory
			if (files[i].isDirectory()) size += computeDirectorySize(files[i]);
			else if (files[i].isFile())
			// Sum the file size in bytes
				size += files[i].length();
		}

		mLastKnownDirSize = size;
		return size;
	}

	private static long computeDirectorySize(final File dir)
	{
		long size = 0;
		final File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory()) size += computeDirectorySize(files[i]);
			else if (files[i].isFile()) size += files[i].length();
		}
		return size;
	}

	/**
	 * Collects regular files recursively into the given list and returns that same list.
	 * Directories themselves are not added, so deleting these files leaves the empty folders in
	 * place.
	 */
	protected static synchronized ArrayList<File> getDiscCacheFiles(final File dir, final ArrayList<File> files)
	{
		final File[] listFiles = dir.listFiles();

		for (int i = 0; i < listFiles.length; i++)
			if (listFiles[i].isDirectory()) getDiscCacheFiles(listFiles[i], files);
			else if (listFiles[i].isFile()) files.add(listFiles[i]);

		return files;
	}

	protected static synchronized void deleteDiscCache(final File discDir)
	{
		final ArrayList<File> files = getDiscCacheFiles(discDir, new ArrayList<File>());
		for (int i = 0; i < files.size(); i++)
			files.get(i).delete();
	}

	protected static synchronized long requestCacheSize(final long requstedCacheSizeB)
	{
		final File cacheDir = getAppWideCacheDirectory();

		// Counts what the cache already uses as available and keeps 5 MB in reserve. For example,
		// 50 MB free plus 20 MB cached allows 65 MB, so a 100 MB request is cut to 65 MB.
		final long discSpaceRemaining = (cacheDir.getFreeSpace() + getDirectorySize(cacheDir)) - (5 * 1024 * 1024); // Total Disc Space - 5MB

		if (requstedCacheSizeB <= discSpaceRemaining) return requstedCacheSizeB;

		return discSpaceRemaining;
	}
}
