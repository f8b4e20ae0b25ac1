/*
 * Abstract server API base that keeps the version string given at construction, unchanged, and
 * returns it from getVersion.
 */
package org.tellevik.core2.base;

import org.tellevik.core2.IServerAPI;

public abstract class AServerAPI implements IServerAPI {

    private final String mVersion;

    public AServerAPI(String version) {
        mVersion = version;
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

}
