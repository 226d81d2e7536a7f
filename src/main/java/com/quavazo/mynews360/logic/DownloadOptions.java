/*
 * Holds the settings and bookkeeping for one download: public fields for post data, headers, log
 * and cache strings, timings and a redirect pair, plus four private flags that steer disk lookup,
 * saving and parsing. Each static helper builds a fresh instance with one preset. addHeader and
 * setPostData return the same instance, so they can be chained after a helper. Equality and
 * hashing use the four flags only.
 */
package com.quavazo.mynews360.logic;

import android.util.Pair;

import java.util.HashMap;

public class DownloadOptions
{
    public String LogString;
    public byte[] PostData;
    public String PrestelError;
    public String CacheString;
    public long DlStartTime;
    public long DlResponseDur;
    public long DlStreamDur;
    public long DlCacheDur;
    public boolean DelayFin;
    /**
     * Header names are map keys, so adding the same name twice keeps the later value.
     */
    public HashMap<String, String> Headers = new HashMap<>();
    public Pair<Integer,String> Redirected;

    //LOAD-FROM-DISK OPTIONS
    //CheckDisk = Check if file is on disk.
    private Boolean _checkDisk = false;
    public void setCheckDisk(boolean checkDisk)
    { _checkDisk = checkDisk; }
    public Boolean CheckDisk()
    { return _checkDisk; }

    //OUTPUT-TO-DISK OPTIONS
    //SaveResponse = Cache response.
    //DiscOnly = Only manage on disk; turns off SaveResponse.
    //DontParse = save what we got vs. reformatting..
    private boolean _saveResponse = true;
    public void setSaveResponse(boolean saveResponse)
    { _saveResponse = saveResponse; }
    public boolean saveResponse()
    { return _saveResponse; }

    private boolean _discOnly = false;
    /**
     * Turning disc-only on switches saving off, and turning it off switches saving back on, so
     * call setSaveResponse after this if a different pair is wanted.
     */
    public void setDiscOnly(boolean discOnly)
    { _discOnly = discOnly; _saveResponse = !discOnly; }
    public boolean discOnlySet()
    { return _discOnly; }

    private boolean _dontParse = false;
    public void setDontParse(boolean dontParse)
    { _dontParse = dontParse; }
    public boolean dontParseSet()
    { return _dontParse; }

    @Override
    public boolean equals(Object other)
    {
        if(other == null || !(other instanceof DownloadOptions))
            return false;

        DownloadOptions option = (DownloadOptions)other;

        // Headers, post data, timings and strings play no part, so two instances with different
        // headers still compare equal.
        if(this._checkDisk != option._checkDisk)
            return false;
        if(this._saveResponse != option._saveResponse)
            return false;
        if(this._discOnly != option._discOnly)
            return false;
        if(this._dontParse != option._dontParse)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Each flag feeds a multiply-and-add step, and int overflow simply wraps. _checkDisk is
        // boxed, so its Boolean hash code is used instead of 0 or 1, and equal flag sets always
        // give equal hashes.
        int hash = 1476234425 + (this._checkDisk==null ? 0 : this._checkDisk.hashCode());
        hash = hash * 6819947 + (this._saveResponse ? 1 : 0);
        hash = hash * 6819947 + (this._discOnly ? 1 : 0);
        hash = hash * 6819947 + (this._dontParse ? 1 : 0);
        return hash;
    }

    public void setPrestelError(String error)
    { PrestelError = error; }

    //PROCESS HELPER METHODS
    public static DownloadOptions checkDisc()
    { DownloadOptions options = new DownloadOptions(); options.setCheckDisk(true); return options; }

    public static DownloadOptions saveResponse(boolean saveResponse)
    { DownloadOptions options = new DownloadOptions(); options.setSaveResponse(saveResponse); return options; }

    /**
     * Example: the result has checkDisk true, discOnly true and saveResponse false, because
     * setDiscOnly clears saving.
     */
    public static DownloadOptions discOnly()
    { DownloadOptions options = new DownloadOptions(); options.setDiscOnly(true); options.setCheckDisk(true); return options; }

    public static DownloadOptions dontParse()
    { DownloadOptions options = new DownloadOptions(); options.setDontParse(true); return options; }

    public static DownloadOptions withHeaders(String ... headers)
    {
        // An odd count would leave a name without a value. Example:
        // ("Accept","text/html","X-A","1") adds items 0 and 1 as one header, then items 2 and 3 as
        // another.
        if(headers.length % 2 != 0)
            throw new IllegalArgumentException("Paris must be pairs!");

        DownloadOptions options = new DownloadOptions();

        for(int i = 0; i<headers.length; i+=2)
        {
            options.addHeader(headers[i], headers[i+1]);
        }

        return options;
    }

    public DownloadOptions addHeader(String key, String value)
    { Headers.put(key, value); return this; }

    public DownloadOptions setPostData(byte[] postData)
    { this.PostData = postData; return this; }
}
