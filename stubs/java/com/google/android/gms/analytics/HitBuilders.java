/*
 * Stand-in for Google Analytics (play-services-analytics; the served 8.4.0 fails when run): the builders of the
 * screen-view and event hits that StatisticHelper sends, as maps of hit parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParameters = new HashMap<>();

        HitBuilder(String hitType) {
            mParameters.put("&t", hitType);
        }

        /**
         * Unlike the public library, whose set is public, this stub's set is package-private, so
         * code outside this package can use only the named setters.
         */
        @SuppressWarnings("unchecked")
        final T set(String name, String value) {
            mParameters.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParameters);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            super("event");
            set("&ec", category);
            set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
