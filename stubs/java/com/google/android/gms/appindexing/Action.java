/*
 * Stand-in for Google App Indexing (com.google.android.gms:play-services-appindexing, not served): the Action
 * builder that AppIndexingClient calls.
 */
package com.google.android.gms.appindexing;

public class Action {

    public static final String TYPE_WATCH = "http://schema.org/WatchAction";

    private final String mType;
    final Thing mObject;

    private Action(Builder builder) {
        mType = builder.mType;
        mObject = builder.mObject;
    }

    @Override
    public String toString() {
        return "Action{type=" + mType + ", object=" + mObject + "}";
    }

    public static class Builder {
        private final String mType;
        private Thing mObject;

        public Builder(String type) {
            mType = type;
        }

        public Builder setObject(Thing object) {
            mObject = object;
            return this;
        }

        /**
         * This stub builds without setObject, while the library's build throws in that case.
         */
        public Action build() {
            return new Action(this);
        }
    }
}
