/*
 * Stores a last-run time and a state string as one hex-encoded serialized object under key info in
 * the geo_service_info preferences. load returns a fresh instance, with LastRun 0 and State new,
 * when decoding gives null. save writes synchronously with commit. SERIALIZATION_LOCK keeps loads
 * and saves in this process from interleaving.
 */
package com.quavazo.mynews360.logic.gps;

import android.content.SharedPreferences;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;

public class ServiceInfo implements Serializable {

    public long LastRun;
    public String State = "new";

    public static final Object SERIALIZATION_LOCK = new Object();

    public static ServiceInfo load() {
        synchronized (SERIALIZATION_LOCK) {
            SharedPreferences prefs = MyNewsApp.getSharedPreferences("geo_service_info");
            String json = prefs.getString("info", null);
            ServiceInfo si = (ServiceInfo) Utils.DeserializeFromHex(json);
            if (si != null) return si;
            return new ServiceInfo();
        }
    }

    public void save() {
        synchronized (SERIALIZATION_LOCK) {
            SharedPreferences prefs = MyNewsApp.getSharedPreferences("geo_service_info");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("info", Utils.SerializeToHex(this));
            editor.commit();
        }
    }
}
