/*
 * Stand-in for Google App Indexing (com.google.android.gms:play-services-appindexing, not served): the Thing
 * builder that AppIndexingClient calls.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    private final String mName;
    private final String mDescription;
    final Uri mUrl;

    private Thing(Builder builder) {
        mName = builder.mName;
        mDescription = builder.mDescription;
        mUrl = builder.mUrl;
    }

    @Override
    public String toString() {
        return "Thing{name=" + mName + ", description=" + mDescription + ", url=" + mUrl + "}";
    }

    public static class Builder {
        private String mName;
        private String mDescription;
        private Uri mUrl;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setUrl(Uri url) {
            mUrl = url;
            return this;
        }

        public Thing build() {
            return new Thing(this);
        }
    }
}
