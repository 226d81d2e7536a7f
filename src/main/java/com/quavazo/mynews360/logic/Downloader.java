/*
 * Runs a keyed batch of work on a background thread, one item at a time: either URLs streamed
 * through Download.stream, or Executor objects. A static map registers each batch by key, so a
 * second batch under the same key is refused until the first is destroyed. execute picks URLs when
 * there are any, and executors otherwise. The loop advances the shared _index field, and pause
 * makes it stop after the current item. However the loop ends, the completion callback runs and
 * destroy clears the lists and frees the key.
 */
package com.quavazo.mynews360.logic;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Downloader
{
    public interface OnExecute
    {
        /**
         * Returning true skips this URL; false lets it be downloaded and passed to onPostExecute.
         */
        boolean onPreExecute(final CharSequence url);
        void onPostExecute(final CharSequence url, final byte[] data);
    }

    public interface Executor
    {
        /**
         * Same contract as OnExecute: true skips execute and onPostExecute for this item.
         */
        boolean onPreExecute();
        void onPostExecute(final byte[] data);
        byte[] execute(); //do whatever must be done in the background; return any data to be passed to onPostExecute.
    }

    public interface DownloaderComplete
    { void onComplete(); }

    protected static final String TAG = ":Downloader:";
    protected OnExecute _onExecute;
    protected List<CharSequence> _urls;
    protected List<Executor> _executors;
    protected DownloadOptions _dlOptions;
    /**
     * Position of the next item to run. It is never reset, so a later run starts where the
     * previous loop stopped.
     */
    protected int _index;
    protected CharSequence _key;
    protected boolean _paused;

    /**
     * Registry of live batches by key, shared by every instance.
     */
    protected static Map<CharSequence, Downloader> _downloaders = new HashMap<>();

    public static Downloader download(CharSequence downloadKey, List<CharSequence> imageUrls)
    {
        // The instance is built before the key check. On a duplicate key it is never registered
        // and null is returned, leaving the existing batch in place.
        Downloader downloader = new Downloader();
        // The caller's list is kept, not copied, so destroy's clear empties that same list.
        downloader._urls = imageUrls;
        downloader._key = downloadKey;

        //already exists; do not overwrite existing download
        if(_downloaders.containsKey(downloadKey))
            return null;

        _downloaders.put(downloadKey, downloader);

        return downloader;
    }

    public static Downloader download(CharSequence downloadKey, Collection<Executor> executors)
    {
        Downloader downloader = new Downloader();
        // Copied into a new list, so destroy's clear leaves the caller's collection intact.
        downloader._executors = new ArrayList<>(executors);
        downloader._key = downloadKey;

        //already exists; do not overwrite existing download
        if(_downloaders.containsKey(downloadKey))
            return null;

        _downloaders.put(downloadKey, downloader);

        return downloader;
    }

    public void setOnExecute(OnExecute onExecute)
    { _onExecute = onExecute; }

    public void setDownloadOptions(DownloadOptions dlOptions)
    { _dlOptions = dlOptions; }

    protected void executeUrls(final DownloaderComplete complete)
    {
        // When already paused no task starts, so neither the completion callback nor destroy runs.
        if(_paused)
            return;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                if(_urls == null || _urls.size() == 0)
                    return null;

                CharSequence url = null;

                while(_index < _urls.size())
                {
                    try
                    {
                        url = _urls.get(_index);

                        boolean paused = _onExecute != null ? _onExecute.onPreExecute(url) : false;

                        if(paused)
                        {
                            // A skipped item while paused returns before _index++, so the same
                            // item is offered again on the next run; otherwise the loop moves past
                            // it.
                            if(_paused)
                                return null;
                        }
                        else
                        {
                            byte[] bytes = Download.stream(url.toString(), _dlOptions);

                            if(_onExecute != null)
                                _onExecute.onPostExecute(url, bytes);

                            if(_paused)
                                return null;
                        }
                    }
                    catch(Exception e)
                    {
                        // A failure is only logged and _index still advances, so one bad URL
                        // doesn't stop the rest.
                        Utils.log_e(TAG, "Url: " + url + " | Error: " + e.getMessage(), false);
                    }

                    _index++;
                }

                return null;
            }

            @Override
            public void onPostExecute(Void nothing)
            {
                // Runs on the main thread after doInBackground returns, whether the list was
                // finished, empty or cut short by pause.
                if(complete != null) complete.onComplete();

                //we've successfully executed or ended execution via pause. stop and get rid of all source bindings and
                //references / objects.
                destroy();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void executeExecutors(final DownloaderComplete complete)
    {
        if(_paused)
            return;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                if(_executors == null || _executors.size() == 0)
                    return null;

                while(_index < _executors.size())
                {
                    try
                    {
                        // Example: with _index 1 and five executors this logs "key:Executing 2 of
                        // 5".
                        Utils.log_i(TAG, _key + ":Executing " + (_index+1) + " of " + _executors.size(), false);

                        Executor executor = _executors.get(_index);

                        // Null entries are passed over and counted as done.
                        if(executor != null)
                        {
                            boolean paused = executor.onPreExecute();

                            if(paused)
                            {
                                if(_paused)
                                    return null;
                            }
                            else
                            {
                                byte[] bytes = executor.execute();

                                executor.onPostExecute(bytes);

                                if(_paused)
                                    return null;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Utils.log_e(TAG, "Error: " + e.getMessage(), false);
                    }

                    _index++;
                }

                return null;
            }

            @Override
            public void onPostExecute(Void nothing)
            {
                if(complete != null) complete.onComplete();

                //we've successfully executed or ended execution via pause. stop and get rid of all source bindings and
                //references / objects.
                destroy();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void execute()
    { execute(null); }

    public void execute(DownloaderComplete complete)
    {
        // The executors run only when the URL list is null or empty. If they are also null or
        // empty, the task finishes at once.
        if(_urls != null && _urls.size() > 0)
            executeUrls(complete);
        else
            executeExecutors(complete);
    }

    public void pause()
    {
        //we stopped. don't do anything else.
        _paused = true;
    }

    public void resume()
    {
        _paused = false;
        // Clears the flag and runs again with no completion callback, starting at the current
        // _index.
        execute();
    }

    public void destroy()
    {
        pause();

        if(_urls != null)
            _urls.clear();
        if(_executors != null)
            _executors.clear();
        // Removing the key lets download accept a new batch under the same key.
        if(_downloaders != null)
            _downloaders.remove(_key);
    }
}
