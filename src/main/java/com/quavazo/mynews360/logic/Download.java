/*
 * Fetches bytes over HTTP and keeps a compressed disk copy of each saved response, so that a later
 * failure can be answered from disk. A call enters through a public stream method, then passes
 * through stream(URL), which merges concurrent requests that share a cache key. It then reaches
 * streamThrow, which may check disk first and then makes one HTTP request. Successful saved
 * responses are deflated into _cache, and failures fall back to that cache and flip a shared
 * offline flag that UI code and registered listeners are told about. JSON helpers parse the bytes
 * afterwards, and standalone deflate/gzip helpers pair up for writing and reading compressed data.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonFactory;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Download {
    private static final String TAG = ":Download";

    /**
     * Callback for the asynchronous stream overload. onDownloadStarted runs from onPreExecute.
     * onComplete can fire twice: first synchronously with a disk hit and fromCache true, then with
     * the network result and fromCache false, unless the options are disc-only.
     */
    public interface iOnDownloadComplete {
        public void onDownloadStarted();
        public void onComplete(final byte[] data, final boolean fromCache);
    }

    /**
     * Called with true when the status flips to offline and false when it flips back;
     * setNetworkStatus skips calls when the status has not changed.
     */
    public interface iOnNetworkStateChanged {
        public void onNetworkStateChanged(final boolean isOffline);
    }

    /**
     * One in-flight record per cache key, shared by every thread asking for that key. Count is the
     * number of callers still using it. Data and ReturnNull are written by the thread that ran the
     * download so that waiters can pick up its result.
     */
    private static class Downloading {
        public int Count = 0;
        public boolean ReturnNull = false;
        public String Key = "";
        public byte[] Data = null;
        public Downloading(String key) { Key = key; }

        /**
         * Locks the _downloading map itself, the same monitor stream(URL) holds while it looks up
         * or creates a record, so subscribing cannot interleave with a removal.
         */
        public void subscribe() { synchronized (_downloading) { Count++; } }
        public void unsubscribe() {
            synchronized (_downloading) {
                if (--Count < 0) {
                    //Should never occur
                    Count = 0;
                }

                // Dropping the record when the last user leaves means a later request for the same
                // key starts a fresh download instead of reading an old Data value.
                if (Count == 0) _downloading.remove(Key);
            }
        }
    }

    /**
     * Created once in the static block; it holds deflated responses under hashed names, plus files
     * saved by name through cacheFile.
     */
    private static DiscCacher _cache = null;
    /**
     * Collections.synchronizedMap locks on the returned map, so the synchronized(_downloading)
     * blocks in this class share its lock. That makes check-then-put and decrement-then-remove
     * atomic.
     */
    private static Map<String, Downloading> _downloading = Collections.synchronizedMap(new HashMap<String, Downloading>());
    private static boolean _isOffline = false;
    /**
     * Only ever incremented, so each listener gets a distinct key even after others are removed.
     */
    private static int _networkCallbacksCounter = 0;
    private static Map<Integer, iOnNetworkStateChanged> _networkCallbacks = new HashMap<Integer, iOnNetworkStateChanged>();
    private static Timer _networkTimer = null;

    static {
        _cache = new DiscCacher("download", 200);

    }

    /**
     * Download data from the web
     */
    public static byte[] stream(String webAddress, DownloadOptions dlOptions) {

        // A malformed address is logged and yields null, the same result as a failed download, so
        // callers only need a null check.
        URL url;
        try {
            url = new URL(webAddress);
        } catch (MalformedURLException e) {
            Utils.log_e(TAG, e.getMessage(), e, false);
            return null;
        }

        return stream(url, dlOptions);
    }

    /**
     * Wraps streamThrow with request merging and failure handling; it returns the downloaded
     * bytes, a cached copy after a failure, or null.
     */
    private static byte[] stream(final URL url, final DownloadOptions dlOptions) {
        byte[] data = null;
        // A non-blank CacheString lets different URLs share one cache entry and one in-flight
        // record; otherwise the full URL is the key.
        final String cacheString = dlOptions != null && !Utils.isNEW(dlOptions.CacheString) ? dlOptions.CacheString : url.toString();
        String logString = url.toString();

        if (MyNewsApp.DEBUG) if (dlOptions != null && !Utils.isNEW(dlOptions.CacheString)) logString = logString + " (" + dlOptions.CacheString + ")";

        try {
            Downloading dl;
            // Lookup and creation happen under one lock. When two threads ask for the same key at
            // once, exactly one creates the record, and the other finds it and waits.
            synchronized (_downloading) {
                dl = _downloading.get(cacheString);
                if (dl != null) {
                    dl.subscribe();
                } else {
                    Downloading created = new Downloading(cacheString);
                    created.subscribe();
                    _downloading.put(cacheString, created);
                }
            }
            // A waiter polls every 500 ms for at most 60*1000*2 = 120000 ms. If the record
            // vanishes or time runs out, it falls through and downloads on its own.
            if (dl != null) {
                Utils.log_i(TAG + ":Resource", "Waiting on another thread to finish: " + logString, false);
                long waitTil = System.currentTimeMillis() + (60 * 1000 * 2);
                while (System.currentTimeMillis() < waitTil) {
                    dl = _downloading.get(cacheString);
                    if (dl == null) break;

                    // ReturnNull separates a finished download that produced null from one still
                    // running, since both have Data == null.
                    if (dl.Data != null || dl.ReturnNull) {
                        data = dl.Data;
                        dl.unsubscribe();
                        Utils.log_i(TAG + ":Resource", "Using data from another thread: " + logString, false);
                        return data;
                    }

                    // An interruption here lands in the general catch below, which answers from
                    // the cache and marks the app offline.
                    Thread.sleep(500);
                }
            }

            data = streamThrow(url, dlOptions);

            // streamThrow turns saveResponse off after a disk hit, so cached data is neither
            // written back nor taken as proof of being online.
            if (dlOptions == null || dlOptions.saveResponse()) {
                setNetworkStatus(false);
                if (data != null) {

                    // The write key is chosen by the same CacheString-or-URL rule as the lookup
                    // key, so checkCacheForData finds this entry later.
                    cacheData(url.toString(), dlOptions, data);
                }
            }
        } catch (UnknownHostException e) {
            // A host that cannot be resolved is treated as being offline, and a stored copy is
            // returned if there is one.
            Utils.log_e(TAG, "" + e.getMessage(), e, false);
            data = checkCacheForData(cacheString);
            setNetworkStatus(true);
        } catch (InterruptedIOException e) {
            Utils.log_e(TAG, "" + e.getMessage(), e, false);

            // Timeouts retry once after 1000 ms, other interrupted reads after 100 ms. A
            // successful retry is returned as is; it is not saved and the status is not set
            // online.
            long delay = 100;
            if (e instanceof SocketTimeoutException) delay = 1000;

            try {
                Thread.sleep(delay);
                data = streamThrow(url, dlOptions);
            } catch (Exception retryEx) {
                data = checkCacheForData(cacheString);
                setNetworkStatus(true);
            }
        } catch (Exception e) {
            // This also catches the RuntimeExceptions streamThrow throws for non-success status
            // codes, so those fall back to the cache and flip the status to offline too.
            Utils.log_e(TAG, "" + e.getMessage(), e, false);
            data = checkCacheForData(cacheString);
            setNetworkStatus(true);
        }

        // The result is published before unsubscribing so that polling waiters see Data or
        // ReturnNull; a waiter that finds the record already removed downloads on its own.
        Downloading dl = _downloading.get(cacheString);
        if (dl != null) {
            dl.Data = data;
            dl.ReturnNull = data == null ? true : false;
            dl.unsubscribe();
        }

        return data;
    }

    /**
     * Makes one attempt: an optional disk lookup, then a single HTTP request. It writes timing and
     * log fields into dlOptions and throws on network errors and on most failing status codes.
     */
    private static byte[] streamThrow(final URL url, DownloadOptions dlOptions) throws Exception {
        // A local default object lets the timing fields be written; the caller's own reference
        // stays null.
        if (dlOptions == null) dlOptions = new DownloadOptions();
        dlOptions.DlStartTime = System.currentTimeMillis();

        byte[] data = null;
        String cacheString = !Utils.isNEW(dlOptions.CacheString) ? dlOptions.CacheString : url.toString();

        dlOptions.LogString = url.toString();
        if (MyNewsApp.DEBUG) if (!Utils.isNEW(dlOptions.CacheString)) dlOptions.LogString = dlOptions.LogString + " (" + dlOptions.CacheString + ")";

        // On a disk hit, saveResponse is switched off so stream(URL) does not re-save the same
        // bytes. With disc-only options a miss returns null without touching the network.
        if (dlOptions.CheckDisk()) {
            dlOptions.DlCacheDur = System.currentTimeMillis();
            data = checkCacheForData(cacheString);
            dlOptions.DlCacheDur = System.currentTimeMillis() - dlOptions.DlCacheDur;

            if (data != null) {
                dlOptions.setSaveResponse(false);
                return data;
            }

            if (dlOptions.discOnlySet()) return data;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = null;
        HttpURLConnection connection = null;
        OutputStream os = null;

        Utils.log_i(TAG + ":Resource", dlOptions.LogString, false);


        try {

            // The connection waits at most 8 s to connect and 15 s between reads. Redirects are
            // not followed automatically because the branch below decides which ones to follow.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(dlOptions.PostData != null ? "POST" : "GET");

            connection.setRequestProperty("Accept", "text/json,application/json,application/xml;q=0.9,application/xhtml+xml;q=.8,text/html;q=.7,image/webp;q=.6,*/*;q=0.5");
            // The body is decoded below from the Content-Encoding header, and that code handles
            // gzip, x-gzip and deflate, plus base64.
            connection.setRequestProperty("Accept-Encoding", "gzip, x-gzip, deflate");


            // Caller headers are set after the defaults, so a caller can replace Accept or
            // Accept-Encoding.
            for (String key : dlOptions.Headers.keySet()) connection.setRequestProperty(key, dlOptions.Headers.get(key));


            if (dlOptions.PostData != null) {
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                os.write(dlOptions.PostData);
                os.close();
            }

            dlOptions.DlResponseDur = System.currentTimeMillis();
            // getResponseCode sends the request and blocks until the status line arrives, so
            // DlResponseDur covers the round trip.
            int statusCode = connection.getResponseCode();
            dlOptions.DlResponseDur = System.currentTimeMillis() - dlOptions.DlResponseDur;

            // The error header is read and stored on every response, whatever the status.
            String error_code = connection.getHeaderField("X-Quavazo-Error");
            dlOptions.setPrestelError(error_code);


            // HttpURLConnection reports -1 when the response is not valid HTTP, so anything below
            // 100 goes to the invalid-status branch.
            if (statusCode > 99) {
                if (statusCode == 302 || statusCode == 301) { //Redirects
                    String location = connection.getHeaderField("Location");

                    String host = (new URL(location)).getHost().toLowerCase();
                    String hostReq = url.getHost().toLowerCase();

                    if (host.startsWith("www.") && !hostReq.startsWith("www.")) hostReq = "www." + hostReq;
                    else if (!host.startsWith("www.") && hostReq.startsWith("www.")) host = "www." + host;

                    if (statusCode == 301 || host.equals(hostReq) || host.contains("rackcdn.com")) {
                        dlOptions.Redirected = new Pair<Integer, String>(statusCode, location);
                        // The redirect target goes through the public stream with fresh options
                        // that do not save, so its body is not cached under this request's key and
                        // gets its own in-flight record keyed by the location URL.
                        return stream(location, DownloadOptions.saveResponse(false));
                    }
                }

                // A 302 that was not followed falls through to the error branch below
                if (statusCode / 100 == 2) { //Success
                    in = connection.getInputStream();

                    if (!Utils.isNEW(connection.getContentEncoding())) {
                        String[] cEncoding = connection.getContentEncoding().split(",");
                        // Content-Encoding lists codings in the order they were applied, so they
                        // are undone from last to first. For "gzip, base64", base64 decoding wraps
                        // the raw stream first and gunzip reads from it. Unrecognised tokens leave
                        // the stream unchanged.
                        for (int i = cEncoding.length - 1; i > -1; i--) {
                            cEncoding[i] = cEncoding[i].trim();
                            if (cEncoding[i].equalsIgnoreCase("gzip") ||
                                    cEncoding[i].equalsIgnoreCase("x-gzip"))
                                in = new GZIPInputStream(in);
                            else if (cEncoding[i].equalsIgnoreCase("deflate"))
                                in = new InflaterInputStream(in);
                            else if (cEncoding[i].equalsIgnoreCase("base64"))
                                in = new Base64InputStream(in, Base64.DEFAULT);
                        }
                    }

                    // Reads in 1024*140 = 143360-byte chunks until read returns no more bytes.
                    byte[] chunk = new byte[1024 * 140];
                    int len;


                    dlOptions.DlStreamDur = System.currentTimeMillis();
                    BufferedInputStream sis = new BufferedInputStream(in, 1024 * 140);
                    while ((len = sis.read(chunk)) > 0) baos.write(chunk, 0, len);
                    dlOptions.DlStreamDur = System.currentTimeMillis() - dlOptions.DlStreamDur;

                    // When DelayFin is set, the JSON helpers log this timing line themselves after
                    // parsing, so parse time is included.
                    if (!dlOptions.DelayFin) Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " TotDur:" + (System.currentTimeMillis() - dlOptions.DlStartTime), false);

                    return baos.toByteArray();
                } else if (statusCode == 400 && error_code != null) {
                    Utils.log_i(TAG + ":Resource", "400 Bad Response. X-Quavazo-Error: " + error_code + " | " + dlOptions.LogString, false);
                    return null;
                } else if (statusCode == 400 && error_code == null) {
                    // A 400 without the header is treated like any other failure: the exception
                    // leads to a cache fallback and the offline status.
                    throw new RuntimeException("Network Error! 400 Bad Response. | " + dlOptions.LogString);
                } else {
                    Utils.log_i(TAG + ":Resource","Error Detected! Status Code: " + connection.getResponseCode() + " | " + dlOptions.LogString, false);
                    throw new RuntimeException("Network Error! Status Code: " + connection.getResponseCode() + " | " + dlOptions.LogString);
                }
            } else {
                Utils.log_i(TAG + ":Resource", "Invalid Status Code | " + dlOptions.LogString, false);
                throw new RuntimeException("Invalid Status Code: " + connection.getResponseCode() + " | " + dlOptions.LogString);
            }


        } finally {
            // Runs on every exit, including the redirect return and thrown errors, so streams are
            // closed and the connection is released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Utils.log_e(":DownloadOut:", "" + ex.getMessage(), ex, false);
                }
            }

            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The key is hashed to a hex file name, matching cacheData. Stored bytes are normally
     * deflated; if inflating fails, inflateToBytes returns null and the raw stored bytes are
     * returned unchanged. Any read error gives null.
     */
    private static byte[] checkCacheForData(String url) {
        byte[] data = null;

        Hasher hash = Hasher.sha256(url);
        Utils.log_i(TAG, "Checking Response. FileName: " + hash.asHex() + " | URL: " + url, false);

        try {
            data = _cache.getDownloadedData(hash.asHex());

            if (data == null) return null;

            byte[] inflatedData = inflateToBytes(data);
            if (inflatedData != null) data = inflatedData;
        } catch (Exception ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
            return null;
        }

        return data;
    }

    /**
     * Callers pass non-null data. If deflate fails, the uncompressed bytes are stored instead,
     * which checkCacheForData handles by returning them raw. The url parameter is changed only for
     * the log line.
     */
    public static void cacheData(String url, DownloadOptions dlOptions, byte[] data) {
        String cacheString = dlOptions != null && !Utils.isNEW(dlOptions.CacheString) ? dlOptions.CacheString : url;
        if (MyNewsApp.DEBUG) if (dlOptions != null && !Utils.isNEW(dlOptions.CacheString)) url = url + " (" + dlOptions.CacheString + ")";

        byte[] deflatData = deflate(data);
        if (deflatData != null) data = deflatData;

        Hasher hash = Hasher.sha256(cacheString);
        Utils.log_i(TAG, "Saving Response: Size: " + data.length + " | FileName: " + hash.asHex() + " | URL: " + url, false);
        _cache.saveDownloadedData(data, hash.asHex());
    }

    /**
     * Unlike cacheData, this stores the bytes as given under the caller's file name, with no
     * hashing or compression.
     */
    public static void cacheFile(byte[] data, String filename) {
        Utils.log_i(TAG, "Caching file: " + filename, false);
        _cache.saveFile(data, filename);
    }

    public static File getFile(String filename) {
        return _cache.getFile(filename);
    }

    public static void deleteFile(String filename) {
        _cache.deleteFile(filename);
    }

    /**
     * DelayFin moves the timing log here so it includes parse time. A parse error is logged and
     * gives null. The result is cast to T unchecked, so a mismatch only shows up where the caller
     * uses it.
     */
    public static <T> T streamAsJackson(iJackson jacksonator, String webAddress, DownloadOptions dlOptions) {
        if (dlOptions == null) dlOptions = new DownloadOptions();
        dlOptions.DelayFin = true;

        byte[] data = stream(webAddress, dlOptions);
        Object result = null;
        // With the no-parse flag set, the download and caching still happen, but nothing is parsed
        // and null is returned.
        if (data != null && !dlOptions.dontParseSet()) {
            JsonFactory jf = new JsonFactory();
            long startTime = System.currentTimeMillis();
            try {
                result = jacksonator.parseFromJackson(jf.createParser(data));
            } catch (Exception e) {
                Utils.log_e(TAG, "Jackson Error: " + e.getMessage(), e, false);
            }
            long parseTime = System.currentTimeMillis() - startTime;

            long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " ParseDur:" + parseTime + " DecodeDur:0 ParseDur2:0 TotDur:" + totalTime, false);
        }


        return (T) result;
    }

    /**
     * Converts the bytes to text and parses a JsonArray. If that parse gives null, the raw bytes
     * are inflated, base64-decoded and parsed again. Every exit logs the timing line.
     */
    public static JsonArray streamAsJsonArray(String webAddress, DownloadOptions dlOptions) {
        if (dlOptions == null) dlOptions = new DownloadOptions();
        dlOptions.DelayFin = true;

        byte[] data = stream(webAddress, dlOptions);

        // Early exits still log timing, because DelayFin kept streamThrow from logging it.
        if (data == null || dlOptions.dontParseSet()) {
            long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " TotDur:" + totalTime, false);

            return null;
        }


        String result = Utils.convertBytesToString(data);
        if(result == null) {
            long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " TotDur:" + totalTime, false);
            return null;
        }

        long startTime = System.currentTimeMillis();
        JsonArray json = Utils.convertStringToJsonArray(result);
        long parseTime = System.currentTimeMillis() - startTime;
        long parseTime2 = 0;
        long decodeTime = 0;

        if (json == null) {
            //This is not proper Json.  We assume it is a Inflated and encoded string
            startTime = System.currentTimeMillis();
            result = inflateAndDecode(data, webAddress);
            decodeTime = System.currentTimeMillis() - startTime;

            startTime = System.currentTimeMillis();
            json = Utils.convertStringToJsonArray(result);
            parseTime2 = System.currentTimeMillis() - startTime;
        }

        // The total runs from DlStartTime, so it covers the cache check, network time, decoding
        // and both parses.
        long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
        Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " ParseDur:" + parseTime + " DecodeDur:" + decodeTime + " ParseDur2:" + parseTime2 + " TotDur:" + totalTime, false);

        return json;
    }

    /**
     * Same flow as streamAsJsonArray, including the inflate-and-decode retry, but produces a
     * JsonObject.
     */
    public static JsonObject streamAsJsonObject(String webAddress, DownloadOptions dlOptions) {
        if (dlOptions == null) dlOptions = new DownloadOptions();
        dlOptions.DelayFin = true;

        byte[] data = stream(webAddress, dlOptions);

        if (data == null || dlOptions.dontParseSet()) {
            long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " TotDur:" + totalTime, false);

            return null;
        }


        String result = Utils.convertBytesToString(data);
        if (result == null) {
            long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " TotDur:" + totalTime, false);
            return null;
        }

        long startTime = System.currentTimeMillis();
        JsonObject json = Utils.convertStringToJsonObject(result);
        long parseTime = System.currentTimeMillis() - startTime;
        long parseTime2 = 0;
        long decodeTime = 0;

        if (json == null) {
            //This is not proper Json.  We assume it is a Inflated and encoded string
            startTime = System.currentTimeMillis();
            result = inflateAndDecode(data, webAddress);
            decodeTime = System.currentTimeMillis() - startTime;


            startTime = System.currentTimeMillis();
            json = Utils.convertStringToJsonObject(result);
            parseTime2 = System.currentTimeMillis() - startTime;
        }

        long totalTime = System.currentTimeMillis() - dlOptions.DlStartTime;
        Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | Start:" + dlOptions.DlStartTime + " CacheDur:" + dlOptions.DlCacheDur + " RespDur:" + dlOptions.DlResponseDur + " StreamDur:" + dlOptions.DlStreamDur + " ParseDur:" + parseTime + " DecodeDur:" + decodeTime + " ParseDur2:" + parseTime2 + " TotDur:" + totalTime, false);

        return json;
    }


    /**
     * Inflates the data to a string, then decodes that string from BASE64.
     * If the decoding fails, the inflated string is returned.
     *
     * @param data The raw input stream
     * @param url  The URL that generated that data
     * @return A inflated and decoded string
     */
    public static String inflateAndDecode(byte[] data, String url) {
        String result = null;

        Log.e("stopMe", url);
        try {
            result = inflate(data);

            // If decoding throws, the catch keeps result as the inflated text, which is the
            // fallback the javadoc describes.
            byte[] bdata = Base64.decode(result, Base64.DEFAULT);
            result = new String(bdata, "UTF-8");
        } catch (Exception e) {
            Utils.log_e(TAG, "Unable to inflate and decode stream", false);
        }

        return result;
    }

    /**
     * Never throws. On an error it logs and returns whatever text was inflated before the failure,
     * so the result is never null.
     */
    public static String inflate(byte[] input) {
        StringBuilder output = new StringBuilder();
        InflaterInputStream iis = null;
        ByteArrayInputStream in = null;

        try {
            in = new ByteArrayInputStream(input);
            iis = new InflaterInputStream(in, new Inflater());

            // Each 64-byte chunk becomes a String on its own using the platform default charset.
            byte[] readBuffer = new byte[64];
            int c = 0;
            while ((c = iis.read(readBuffer)) != -1) {
                output.append(new String(readBuffer, 0, c));
            }
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to inflate stream: " + ex.getMessage(), false);
        } finally {
            try {
                if (iis != null) iis.close();
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }

        return output.toString();
    }

    /**
     * The output is assigned only after readStream finishes, so any failure gives null and never a
     * partial array; checkCacheForData relies on that null.
     */
    public static byte[] inflateToBytes(byte[] input) {
        InflaterInputStream iis = null;
        ByteArrayInputStream in = null;
        byte[] output = null;

        try {
            in = new ByteArrayInputStream(input);
            iis = new InflaterInputStream(in, new Inflater(), 1024);
            output = readStream(iis, 1024);
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to inflate to bytes: " + ex.getMessage(), ex, false);
        } finally {
            try {
                if (iis != null) iis.close();
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }

        return output;
    }

    /**
     * Writes zlib-format data, which is what inflate and inflateToBytes read. finish() flushes the
     * final block and checksum before the bytes are taken. Returns null on failure.
     */
    public static byte[] deflate(byte[] input) {
        byte[] output = null;
        DeflaterOutputStream dos = null;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DeflaterOutputStream(baos);
            dos.write(input, 0, input.length);
            dos.finish();

            output = baos.toByteArray();
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to deflate stream: " + ex.getMessage(), ex, false);
        } finally {
            try {
                if (dos != null) dos.close();
                if (baos != null) baos.close();
            } catch (Exception e) {
            }
        }

        return output;
    }

    /**
     * Produces gzip framing, so its output pairs with inflateGzip and not with inflateToBytes.
     * Returns null on failure.
     */
    public static byte[] deflateGzip(byte[] input) {
        byte[] output = null;
        GZIPOutputStream dos = null;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new GZIPOutputStream(baos);
            dos.write(input, 0, input.length);
            dos.finish();

            output = baos.toByteArray();
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to deflate Gzip stream: " + ex.getMessage(), ex, false);
        } finally {
            try {
                if (dos != null) dos.close();
                if (baos != null) baos.close();
            } catch (Exception e) {
            }
        }

        return output;
    }

    /**
     * Returns the fully decompressed bytes, or null if the input is not valid gzip or reading
     * fails.
     */
    public static byte[] inflateGzip(byte[] input) {
        GZIPInputStream in = null;
        ByteArrayInputStream bais = null;
        byte[] output = null;

        try {
            bais = new ByteArrayInputStream(input);
            in = new GZIPInputStream(bais, 1024);
            output = readStream(in, 1024);
        } catch (Exception e) {
            Utils.log_e(TAG, "Unable to inflate Gzip stream: " + e.getMessage(), e, false);
        } finally {
            try {
                if (in != null) in.close();
                if (bais != null) bais.close();
            } catch (Exception e) {
            }
        }
        return output;
    }

    /**
     * GZIPInputStream extends InflaterInputStream, so both inflate helpers use this reader. Each
     * read allocates a new array of the old length plus c; for 3000 bytes read in 1024-byte steps,
     * the array grows to 1024, 2048 and then 3000. An empty stream gives a zero-length array.
     */
    private static byte[] readStream(InflaterInputStream is, int bufferSize) throws IOException {
        byte[] output = new byte[0];
        byte[] buffer = new byte[bufferSize];

        int c = 0;

        while ((c = is.read(buffer, 0, bufferSize)) != -1) {
            byte[] newOut = new byte[output.length + c];
            System.arraycopy(output, 0, newOut, 0, output.length);
            System.arraycopy(buffer, 0, newOut, output.length, c);
            output = newOut;
        }

        return output;
    }


    /**
     * The flag is sticky: once true, this returns true without asking the system again, until a
     * saved successful download calls setNetworkStatus(false). Detecting no connection here sets
     * the flag and shows the message but does not notify listeners. A failed system query is
     * ignored and the current flag is returned.
     */
    public static boolean isOffline(Context context) {
        if (_isOffline) return true;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info == null || !info.isConnected()) {
                _isOffline = true;
                MyNewsActivity.showNoConnectionMessage();
            }
        } catch (Exception e) {

        }

        return _isOffline;
    }

    /**
     * The returned key is the only handle for removing the listener later; the first listener gets
     * 0.
     */
    public static int addOnNetworkStateChangedListener(iOnNetworkStateChanged listener) {
        _networkCallbacks.put(_networkCallbacksCounter, listener);
        return _networkCallbacksCounter++;
    }

    public static void removeOnNetworkStateChangedListener(int key) {
        _networkCallbacks.remove(key);
    }

    /**
     * Returns early when the status is unchanged, so the UI message and listeners react only to
     * transitions. Null listeners are skipped, and a listener that throws does not stop the rest
     * from being called.
     */
    private static void setNetworkStatus(boolean isOffline) {
        if (_isOffline == isOffline) return;

        Utils.log_d(TAG, "Network status changed from " + (_isOffline ? "Offline" : "Online") + " to " + (!isOffline ? "Online" : "Offline"), false);
        _isOffline = isOffline;

        if (_networkTimer != null) _networkTimer.cancel();

        if (isOffline) {
            MyNewsActivity.showNoConnectionMessage();
        } else {
            MyNewsActivity.hideNoConnectionMessage();
        }

        for (iOnNetworkStateChanged caller : _networkCallbacks.values()) {
            if (caller == null) continue;

            try {
                caller.onNetworkStateChanged(isOffline);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With CheckDisk set, a disc-only lookup runs synchronously on the calling thread and any hit
     * is delivered at once with fromCache true. Disc-only options stop there; otherwise a
     * background download follows whether or not the disk hit.
     */
    public static void stream(final String webAddress, final DownloadOptions dlOptions, final iOnDownloadComplete onDownloadCompleteListener) {
        byte[] cached = null;
        if (dlOptions != null && dlOptions.CheckDisk()) cached = stream(webAddress, DownloadOptions.discOnly());

        if (cached != null) onDownloadCompleteListener.onComplete(cached, true);
        if (dlOptions != null && dlOptions.discOnlySet()) return;

        AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected void onPreExecute() {
                onDownloadCompleteListener.onDownloadStarted();
            }

            @Override
            protected byte[] doInBackground(Void... params) {
                // A fresh options object receives only the save flag, headers, post body and cache
                // key. The background download writes its timing fields into that copy rather than
                // into the caller's options.
                DownloadOptions useOptions = dlOptions == null ? null : DownloadOptions.saveResponse(dlOptions.saveResponse());
                if (useOptions != null) {
                    useOptions.Headers.putAll(dlOptions.Headers);
                    useOptions.PostData = dlOptions.PostData;
                    useOptions.CacheString = dlOptions.CacheString;
                }
                return stream(webAddress, useOptions);
            }

            @Override
            protected void onPostExecute(byte[] data) {
                onDownloadCompleteListener.onComplete(data, false);
            }
        };
        // The thread-pool executor lets several downloads run in parallel instead of queueing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
