// Stand-in for com.google.android.gms.analytics.HitBuilders (play-services-analytics 8.4.0 fails at run time against play-services-basement 18, and newer versions are not served): own code with only the members the app calls; the builders build Measurement Protocol parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the parameter maps that Tracker.send() takes
 */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> params = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        /** Custom dimension at the index ("&cd" + index). */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        /** Custom metric at the index ("&cm" + index). */
        public T setCustomMetric(int index, float metric) {
            return set("&cm" + index, Float.toString(metric));
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setNonInteraction(boolean nonInteraction) {
            return set("&ni", nonInteraction ? "1" : "0");
        }
    }
}
