/*
 * Queues team or school logo downloads from any number of handlers into one shared static list,
 * which a single background thread drains. Each download call captures the handler's id,
 * dimensions and school flag in an Executor, queues it, and starts the worker if none is alive.
 * The worker takes items in FIFO order and runs the blocking download off the UI thread. It then
 * posts the result through the handler's Activity, so the callback sees onSuccess with a bitmap or
 * onError on null. cancel only discards work that has not started yet.
 */
package com.quavazo.mynews360.mtslogic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ImageHandler {

    private static final String TAG = "==ImageHandler==";
    private static Timer _timer;

    /**
     * Pending downloads shared by every handler. It is created on the first download and guarded
     * by synchronizing on the list itself.
     */
    private static ArrayList<Executor> _executors;
    private Context _context;
    private ITeamLogoDownloader mCallback;

    private Dimensions mDimensions = null;
    private ImageSize mSize = null;

    private long mId = -1;

    private boolean mHardSize = false;
    private int mCropHeight = 0;
    /**
     * The single worker thread shared by all handlers. A new instance replaces it whenever a
     * restart is needed.
     */
    private static dlLogo mTaskTeamLogo;
    private boolean _isSchool = false;

    private ImageHandler(Context c) {
        _context = c;
    }

    public static ImageHandler newTeamLogoHandler(Dimensions dimensions,
                                                  long id, Context context) {
        ImageHandler handler = new ImageHandler(context);
        handler.mDimensions = dimensions;
        handler.mId = id;
        return handler;
    }

    /**
     * Drops only queued items. A download already running still completes and calls its callback.
     * Before the first download the list is null and nothing happens.
     */
    public static void cancel() {
        if (_executors != null)
            synchronized (_executors) {
                _executors.clear();
            }
    }

    public static ImageHandler newTeamLogoHandler(Dimensions dimensions,
                                                  long id, Context context, boolean isSchool) {
        ImageHandler handler = new ImageHandler(context);
        handler.mDimensions = dimensions;
        handler.mId = id;
        handler._isSchool = isSchool;
        return handler;
    }

    /**
     * Holds the class lock, so two restarts cannot interleave the assignment and the start.
     */
    private static synchronized void reStartThread() {
        mTaskTeamLogo = new dlLogo();
        mTaskTeamLogo.start();
        Utils.log_i("imageHandlerDownload",
                "task start" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
    }


    /**
     * A null callback queues nothing. The id, dimensions and school flag are copied into locals,
     * so the queued work uses the values as they were at this call.
     */
    public void download(final ITeamLogoDownloader callback) {
        if (callback == null)
            return;

        final long teamid = mId;
        final Dimensions d = mDimensions;
        final boolean isSchool = _isSchool;

        if (_executors == null)
            _executors = new ArrayList<Executor>();

        // Appends to the end of the queue, and the worker takes from the front, so requests run in
        // the order they were made.
        synchronized (_executors) {
            _executors.add(new Executor() {
                @Override
                public boolean onPreExecute() {


                    return false;
                }

                @Override
                public Bitmap execute() {


                    Bitmap result = null;
                    if (isSchool) {
                        Utils.log_i("imageHandlerDownload", "school: " + teamid + " | dimension: " + d.toString(), false);
                        result = SchoolLogo.downloadBitmap(teamid, d);
                    } else {
                        Utils.log_i("imageHandlerDownload", "team: " + teamid + " | dimension: " + d.toString(), false);
                        result = TeamLogo.downloadBitmap(teamid, d);
                    }
                    return result;

                }

                @Override
                public void onPostExecute(final Bitmap response) {

                    ((Activity) _context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (response != null) {
                                callback.onSuccess(response);
                            } else {
                                callback.onError();
                            }
                        }
                    });

                }
            });
        }

        // Start the worker thread if it is not already draining the queue
        if (mTaskTeamLogo == null || !mTaskTeamLogo.isAlive()) {
            reStartThread();
        }

    }

    /**
     * The background thread that runs queued Executors one at a time until the queue is empty,
     * then ends.
     */
    private static class dlLogo extends Thread {
        private boolean stop = false;

        public dlLogo() {
        }

        public Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }


        public void setStop() {
            stop = true;
            Utils.log_i("imageHandlerDownload", "set stop", false);
        }


        public void run() {
            Bitmap result = null;

            // The size is read outside the lock, but each removal happens under it.
            while (_executors.size() > 0) {
                Executor exec = null;
                synchronized (_executors) {
                    // Taking and removing index 0 under one lock gives FIFO order. It also ensures
                    // no item is run twice.
                    exec = _executors.get(0);
                    _executors.remove(0);
                }

                if (exec != null) {
                    result = exec.execute();
                } else {
                    Utils.log_e(
                            "imageHandlerDownload",
                            "error " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
                }

                // Runs on this worker thread; the Executor's own onPostExecute is what hops to the
                // UI thread.
                if (exec != null) {
                    exec.onPostExecute(result);
                }
                Utils.log_i(
                        "imageHandlerDownload",
                        "done dl " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);

            }
        }
    }

    /**
     * Interrupts the given worker and flags it to stop. It then polls every 5 seconds until that
     * thread is dead, and finally starts a replacement worker.
     */
    private static class StopDlTimerTask extends TimerTask {
        private dlLogo _task;

        public StopDlTimerTask(dlLogo dlTask) {
            _task = dlTask;
            Utils.log_i("imageHandlerDownload", "new timer", false);

        }

        public void run() {

            synchronized (_task) {
                _task.interrupt();
                _task.setStop();
                Utils.log_i("imageHandlerDownload", "task interrupted" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
            }
            while (_task.isAlive()) {
                try {
                    synchronized (this) {
                        Utils.log_i("imageHandlerDownload", "wait", false);
                        this.wait(5000);
                    }
                } catch (Exception e) {
                    Utils.log_i("imageHandlerDownload", "wait for restart exception" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
                }
            }
            if (!_task.isAlive()) reStartThread();
        }
    }

    /**
     * A unit of queued work. The worker calls execute and then onPostExecute with its result, both
     * on the worker thread.
     */
    public interface Executor {

        boolean onPreExecute();

        Bitmap execute();

        void onPostExecute(Bitmap response);
    }
}
