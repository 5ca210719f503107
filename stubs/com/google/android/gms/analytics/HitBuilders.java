// Stand-in for the Google Analytics service's HitBuilders: builders for the parameter maps of
// screen-view, exception, event and timing hits. Each setter returns its builder; a() builds.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    static final String HIT_TYPE = "&t";

    private HitBuilders() {
    }

    /** Screen-view hit. */
    public static class d_2 {
        private final Map<String, String> hit = new HashMap<String, String>();

        public d_2() {
            hit.put(HIT_TYPE, "screenview");
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Exception hit. */
    public static class b_2 {
        private final Map<String, String> hit = new HashMap<String, String>();

        public b_2() {
            hit.put(HIT_TYPE, "exception");
        }

        /** Description of the exception. */
        public b_2 a(String description) {
            hit.put("&exd", description);
            return this;
        }

        /** Whether the exception was fatal. */
        public b_2 a(boolean fatal) {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Event hit. */
    public static class a_2 {
        private final Map<String, String> hit = new HashMap<String, String>();

        public a_2() {
            hit.put(HIT_TYPE, "event");
        }

        public a_2 a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public a_2 b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public a_2 c(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Timing hit. */
    public static class e {
        private final Map<String, String> hit = new HashMap<String, String>();

        public e() {
            hit.put(HIT_TYPE, "timing");
        }

        public e b(String category) {
            hit.put("&utc", category);
            return this;
        }

        /** Time taken, in milliseconds. */
        public e a(long millis) {
            hit.put("&utt", Long.toString(millis));
            return this;
        }

        /** Name of the timed variable. */
        public e a(String name) {
            hit.put("&utv", name);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
