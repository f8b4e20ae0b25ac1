package org.tellevik.core2;

import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

public interface IServerAPI {
    public static interface IEndpoint {
        public boolean hasMetaData();
        public boolean addServerHeaders();
        public boolean isSkipRootArray();
        public String getRelativePath();
        public String getUrl();
        public String getPostBody();
    }

    public String getVersion();

    /**
     * Turns a URL scheme and data URI into a request description, throwing
     * IllegalArgumentException when the input cannot be mapped.
     */
    public IEndpoint constructEndpointData(String scheme, Uri dataUri, Set<String> includeFields, Set<String> excludeFields, String postBody, Bundle args)
            throws IllegalArgumentException;
}
