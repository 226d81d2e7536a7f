/*
 * Describes one analytics tracking target that can travel between screens. It holds an int type,
 * read as either a Tracking.Name360 or a Tracking.NameMyNews value depending on two flags, plus an
 * optional text appendage, optional dimension strings and optional event fields. Instances come
 * only from the static factories. They are passed in an Intent or Bundle under TRACKING_NAME, or
 * turned into bytes with Utils.Serialize. The matching from methods read them back and return null
 * when nothing usable is found.
 */
package com.quavazo.mynews360.logic;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class GTracker implements Serializable
{
    public static final String TRACKING_NAME = "com.quavazo.mynews360.TrackingName";
    public static final String NOTIFICATION_TAP = "com.quavazo.mynews360.NotificationTap";

    /**
     * Holds either enum's int code; the two flags below decide which enum applies.
     */
    private int _trackingType;
    private boolean _trackFor360;
    private boolean _trackForMyNews;
    private String _appendage;
    public static final String DO_NOT_TRACK = "NoTracky!";
    /**
     * Must be a serializable collection for serialize and the Intent and Bundle extras to work;
     * addDim creates an ArrayList.
     */
    private Collection<String> _dims;

    private boolean _isEvent;
    /**
     * Always read as a Name360 code, even when the four-argument event factory sets a different
     * tracking type.
     */
    private int _eventCategory;
    private String _eventAction;
    private String _eventLabel;
    private boolean _eventNonInteractive;

    private GTracker(int trackingType, boolean trackFor360, boolean trackForMyNews)
    {
        this(trackingType, null, trackFor360, trackForMyNews);
    }

    private GTracker(int trackingType, String appendage, boolean trackFor360, boolean trackForMyNews)
    {
        this._trackingType = trackingType;
        this._trackFor360 = trackFor360;
        this._trackForMyNews = trackForMyNews;
        this._appendage = appendage;
    }

    public byte[] serialize()
    { return Utils.Serialize(this); }

    public int getType()
    { return _trackingType; }

    //get the 360 tracker
    public Tracking.Name360 getName360()
    { if(_trackFor360) return Tracking.Name360.fromInt(_trackingType); return Tracking.Name360.DEFAULT; }

    //get the MyNews tracker
    public Tracking.NameMyNews getNameMyNews()
    { if(_trackForMyNews) return Tracking.NameMyNews.fromInt(_trackingType); return Tracking.NameMyNews.DEFAULT; }

    //get string representation of tracker.
    public String getName()
    {
        // The 360 flag is checked first, so it wins if both are set. With neither set, as with
        // doNotUseThis, the result is null.
        if(_trackFor360)
            return Tracking.Name360.fromInt(_trackingType).toString();
        else if(_trackForMyNews)
            return Tracking.NameMyNews.fromInt(_trackingType).toString();
        else
            return null;
    }

    public String getEventCategory()
    { return Tracking.Name360.fromInt(_eventCategory).toString(); }

    public String getEventAction()
    { return _eventAction; }

    public String getEventLabel()
    { return _eventLabel; }

    public boolean isNonInteractive()
    { return _eventNonInteractive; }

    public boolean isForEvent()
    { return this._isEvent; }

    public String getAppendage()
    { return _appendage; }

    /**
     * A null name is joined as text, so doNotUseThis("X") gives "null X".
     */
    public String getNameWithAppendage()
    { return this.getName() + (this._appendage == null ? "" : " " + this._appendage); }

    public GTracker appendToName(String appendage)
    { this._appendage = appendage; return this; }

    /**
     * The given collection is stored as is, so later changes by the caller show up here, and
     * addDim appends to it.
     */
    public void addDims(final Collection<String> dims)
    { this._dims = dims; }

    public void addDim(String dim)
    {
        if(this._dims == null)
            this._dims = new ArrayList<>();

        this._dims.add(dim);
    }

    public Collection<String> getDims()
    { return this._dims; }

    public boolean for360()
    { return this._trackFor360; }

    public boolean forMyNews()
    { return this._trackForMyNews; }

    public void addTo(Intent intent)
    {
        if(intent == null)
            return;

        // Stored as a Serializable extra under TRACKING_NAME, the key that from(Intent) and
        // from(Bundle) read.
        intent.putExtra(TRACKING_NAME, this);
    }

    public void addTo(Bundle extras)
    {
        if(extras == null)
            return;

        extras.putSerializable(TRACKING_NAME, this);
    }

    public static GTracker from(byte[] tracker)
    {
        if(tracker == null)
            return null;

        Object obj = Utils.Deserialize(tracker);

        if(obj == null || !(obj instanceof GTracker))
            return null;

        return (GTracker)obj;
    }

    public static GTracker from(Intent intent)
    {
        if(intent == null)
            return null;

        Serializable ser = intent.getSerializableExtra(TRACKING_NAME);

        if(ser == null || !(ser instanceof GTracker))
            return null;

        return (GTracker)ser;
    }

    public static GTracker from(Bundle extras)
    {
        if(extras == null)
            return null;

        Serializable ser = extras.getSerializable(TRACKING_NAME);

        // When the extra isn't a GTracker object, this falls back to a byte array under the same
        // key, as produced by serialize.
        if(ser instanceof GTracker)
            return (GTracker)ser;

        return GTracker.from(extras.getByteArray(TRACKING_NAME));
    }

    //for adding triggers. Action and label enforced.
    public static GTracker for360Event(Tracking.Name360 category, String action, String label)
    {
        //PRECONDITION: Trigger information must be filled out
        if(Utils.isNEW(action) || Utils.isNEW(label))
            throw new IllegalArgumentException("Action and Label are required for triggers.");

        // Here the category is also the tracking type, and the event is marked non-interactive.
        GTracker tracker = new GTracker(category.toInt(), true, false);

        tracker._isEvent = true;
        tracker._eventCategory = category.toInt();
        tracker._eventAction = action;
        tracker._eventLabel = label;
        tracker._eventNonInteractive = true;

        return tracker;
    }

    public static GTracker for360Event(Tracking.Name360 category, String action, String label, Tracking.Name360 screenView)
    {
        //PRECONDITION: Trigger information must be filled out
        if(Utils.isNEW(action) || Utils.isNEW(label))
            throw new IllegalArgumentException("Action and Label are required for triggers.");

        // The screen view supplies the tracking type; the category goes only to the event field,
        // and non-interactive stays false. Example: category A with screenView B reports B as the
        // name and A as the event category.
        GTracker tracker = new GTracker(screenView.toInt(), true, false);

        tracker._isEvent = true;
        tracker._eventCategory = category.toInt();
        tracker._eventAction = action;
        tracker._eventLabel = label;

        return tracker;
    }

    public static GTracker for360(Tracking.Name360 trackerName)
    {
        return new GTracker(trackerName.toInt(), true, false);
    }

    public static GTracker for360(Tracking.Name360 trackerName, String appendage)
    {
        return new GTracker(trackerName.toInt(), appendage, true, false);
    }

    public static GTracker forMyNews(Tracking.NameMyNews trackerName)
    {
        return new GTracker(trackerName.toInt(), false, true);
    }

    public static GTracker forMyNews(Tracking.NameMyNews trackerName, String appendage)
    {
        return new GTracker(trackerName.toInt(), appendage, false, true);
    }

    public static GTracker doNotUseThis(String whatToUseInstead)
    {
        // Both flags are false, so getName gives null and getName360 and getNameMyNews return
        // DEFAULT. The argument is kept as the appendage.
        return new GTracker(0, whatToUseInstead, false, false);
    }

    public String toString()
    {
        return getNameWithAppendage() + " | for 360: " + this._trackFor360 + " | for MyNews: " + this._trackForMyNews;
    }


}
