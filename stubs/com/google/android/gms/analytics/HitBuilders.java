// Stand-in for the Google Analytics service's HitBuilders: builders for the parameter maps of
// screen-view, exception, event and timing hits. Each setter returns its builder; build() builds.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    static final String HIT_TYPE = "&t";

    private HitBuilders() {
    }

    /** Screen-view hit. */
    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public ScreenViewBuilder() {
            hit.put(HIT_TYPE, "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Exception hit. */
    public static class ExceptionBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public ExceptionBuilder() {
            hit.put(HIT_TYPE, "exception");
        }

        /** Description of the exception. */
        public ExceptionBuilder setDescription(String description) {
            hit.put("&exd", description);
            return this;
        }

        /** Whether the exception was fatal. */
        public ExceptionBuilder setFatal(boolean fatal) {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Event hit. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put(HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Timing hit. */
    public static class TimingBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public TimingBuilder() {
            hit.put(HIT_TYPE, "timing");
        }

        public TimingBuilder setCategory(String category) {
            hit.put("&utc", category);
            return this;
        }

        /** Time taken, in milliseconds. */
        public TimingBuilder setValue(long millis) {
            hit.put("&utt", Long.toString(millis));
            return this;
        }

        /** Name of the timed variable. */
        public TimingBuilder setVariable(String name) {
            hit.put("&utv", name);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
