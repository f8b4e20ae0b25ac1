/*
 * Collects the parts of one request for the tanker chain: a scheme and version, an ordered list of
 * Entity items, domains, HTTP and request contexts, and one cancellation signal shared by all its
 * entities. Callers get entities from createEntity, fill each with setRequest and the setters,
 * then add them with putEntity or putEntities. Each Entity builds its Uri inside setRequest by
 * appending path filters and extra params to the query. Entities report transfer progress to an
 * optional listener. Cancel state is read through isCanceled or the signal object, and reset swaps
 * in a fresh signal.
 */
package org.tellevik.framework.tanker;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.framework.utils.UriUtils;

public class Request {

    public interface IRequestEntityProgressListener {
        void onRequestEntityProgress(Entity iSource, long bytesTotal, long bytesDone, long bytesDelta);
        void onRequestEntityComplete(Entity iSource, boolean canceledOrFailed);
    }


    private final String mScheme;
    private String[] mTankerDomains;
    private final int mSchemeVersion;
    /**
     * Kept in insertion order; getEntity indexes into it, so positions shift when putEntity
     * inserts after an existing entity.
     */
    private List<Entity> mEntities = new LinkedList<Entity>();
    /**
     * Replaced by reset, so code that kept the object from getCancelSignalObject keeps seeing the
     * old signal's state.
     */
    private CancellationSignal mCancelSignal = new CancellationSignal();
    private HttpContext mHttpContext;
    private RequestContext mRequestContext;
    /**
     * Shared by every Entity of this request through getTrafficTag.
     */
    private int mTrafficTag = 4096;
    private boolean mIsProcessed;

    public Request(String scheme, int schemeVersion) {
        this.mScheme = scheme;
        this.mSchemeVersion = schemeVersion;
    }
    public Entity createEntity(){
        return new Entity();
    }
    public String getScheme() {
        return mScheme;
    }

    public String[] getTankerDomains() {
        return mTankerDomains;
    }

    public void setTankerDomains(String[] tankerDomains) {
        this.mTankerDomains = tankerDomains;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.mRequestContext = requestContext;
    }

    public RequestContext getRequestContext() {
        return this.mRequestContext;
    }

    public void setHttpContext(HttpContext httpContext) {
        this.mHttpContext = httpContext;
    }

    public HttpContext getHttpContext() {
        return this.mHttpContext;
    }

    /**
     * With a successor, the entity is inserted right after it; if the successor is not in the
     * list, indexOf returns -1 and the entity goes to index 0. With null, the entity is appended
     * at the end.
     */
    public void putEntity(Entity entity, Entity relatedSuccessor) {
        int index;
        if (relatedSuccessor != null) {
            index = mEntities.indexOf(relatedSuccessor);
            mEntities.add(index + 1, entity);
        } else {
            mEntities.add(entity);
        }
    }

    /**
     * Appends in the given order after the current entities.
     */
    public void putEntities(List<Entity> reqs) {
        mEntities.addAll(reqs);
    }

    public int getCount() { return mEntities.size(); }

    public Entity getEntity(int index) {
        return mEntities.get(index);
    }

    public void cancel() {
        mCancelSignal.cancel();
    }

    public boolean isCanceled() { return mCancelSignal.isCanceled();}

    public CancellationSignal getCancelSignalObject() {
        return mCancelSignal;
    }

    /**
     * Only the signal is replaced; entities, contexts and the processed flag are kept. A signal
     * taken earlier through getCancelSignalObject stays canceled and no longer affects isCanceled.
     */
    public void reset() {
        mCancelSignal = new CancellationSignal();
    }

    @Override
    public String toString() {
        // Reads the first entity, so the list must hold at least one entity when this is called.
        return "Request"
                + " entities=" + getCount() + "; action[0]=" + mEntities.get(0).getAction() + "; entity[0]=" + ((mEntities.get(0).getUri()!=null)?mEntities.get(0).getUri().getEncodedPath():null) +
                "]";
    }

    public void setProcessed(boolean value) {
        this.mIsProcessed = value;
    }
    public boolean isProcessed() { return mIsProcessed; }

    /**
     * Inner class, so each entity reads its owning request's scheme and traffic tag directly.
     */
    public class Entity {

        private String mName;
        private Action mAction;
        private Bundle mExtra;
        private Uri mUri;
        private Set<String> mPathsToInclude;
        private Set<String> mPathsToExclude;

        private File mPathToStore;
        private boolean mAllowDownloadContinue;
        private File mTempDir;

        private IRequestEntityProgressListener mProgressListener;
        private String mBody;

        /**
         * Null path sets become empty sets, so the getters return non-null sets after this call.
         * The paths must be stored before constructUri runs, since it reads them from the fields.
         */
        public void setRequest(Action action, Uri uri, Set<String> pathsToInclude, Set<String> pathsToExclude, List<Pair<String, String>> params) {
            this.mAction = action;
            this.mPathsToInclude = pathsToInclude == null ? new HashSet<String>() : pathsToInclude;
            this.mPathsToExclude = pathsToExclude == null ? new HashSet<String>() : pathsToExclude;
            this.mUri = constructUri(uri, params);
        }
        public void setName(String name){
            this.mName=name;
        }

        public String getName(){  return mName;     }


        public Action getAction() {
            return this.mAction;
        }

        public void setExtra(Bundle extra) {
            this.mExtra = extra;
        }

        public Bundle getExtra() {
            return this.mExtra;
        }

        public Set<String> getPathsToInclude() {
            return this.mPathsToInclude;
        }

        public Set<String> getPathsToExclude() {
            return this.mPathsToExclude;
        }


        public String getScheme() { return Request.this.mScheme;}


        public Uri getUri() {
            return this.mUri;
        }

        public void setAsFile(File path) {
            this.mPathToStore = path;
        }

        public File getPathToStore() {
            return this.mPathToStore;
        }

        public void setAllowDownloadContinue(boolean v) {
            mAllowDownloadContinue = v;
        }

        public boolean getAllowDownloadContinue() {
            return mAllowDownloadContinue;
        }

        public void setTempDir(File dir) {
            mTempDir = dir;
        }

        public File getTempDir() {
            return mTempDir;
        }

        public void setBody(String body) {
            this.mBody = body;
        }

        public String getBody() {
            return this.mBody;
        }

        /**
         * Reads the listener once into a local, so the check and the call use the same reference
         * even if setProgressListener runs in between.
         */
        public void notifyProgress(long bytesTotal, long bytesDone, long bytesDelta) {

            IRequestEntityProgressListener listener = this.mProgressListener;
            if (listener != null) {
                listener.onRequestEntityProgress(this, bytesTotal, bytesDone, bytesDelta);
            }
        }

        public void notifyComplete(boolean canceledOrFailed) {
            IRequestEntityProgressListener listener = this.mProgressListener;
            if (listener != null) {
                listener.onRequestEntityComplete(this, canceledOrFailed);
            }
        }

        public void setProgressListener(IRequestEntityProgressListener listener) {
            mProgressListener = listener;
        }

        /**
         * Include paths take precedence: when both sets are non-empty only path_include is added.
         * Example: uri with query a=1, include {p}, params [(k,v)] gives a=1&path_include=<joined
         * paths>&k=v. Values go into the encoded query as given, so callers must escape them.
         */
        private Uri constructUri(Uri uri, List<Pair<String, String>> params) {
            String pathsToIncludeStr = null;
            String pathsToExcludeStr = null;
            if (this.mPathsToInclude != null && !this.mPathsToInclude.isEmpty())
                pathsToIncludeStr = UriUtils.constructPathsAsString(this.mPathsToInclude);
            else if (this.mPathsToExclude != null && !this.mPathsToExclude.isEmpty())
                pathsToExcludeStr = UriUtils.constructPathsAsString(this.mPathsToExclude);
            String query = uri.getEncodedQuery();
            StringBuilder newQuery = query != null ? new StringBuilder(query) : new StringBuilder();
            if (query != null)
                newQuery.append("&");
            if (pathsToIncludeStr != null)
                newQuery.append(StringUtils.join(new String[]{"path_include", pathsToIncludeStr}, "="));
            else if (pathsToExcludeStr != null)
                newQuery.append(StringUtils.join(new String[]{"path_exclude", pathsToExcludeStr}, "="));
            if (params != null) {
                for (Pair<String, String> cur : params) {
                    // The separator is skipped only while nothing has been written, so the first
                    // param of an empty query gets no leading &.
                    if (newQuery.length() > 0)
                        newQuery.append("&");
                    newQuery.append(StringUtils.join(new String[]{cur.first, cur.second}, "="));
                }
            }
            // With no existing query, no paths and no params, the original uri is returned
            // unchanged.
            return newQuery.length() > 0
                    ? uri.buildUpon().encodedQuery(newQuery.toString()).build()
                    : uri;
        }
        public int getTrafficTag(){ return mTrafficTag; }

        @Override
        public String toString() {
            return "Request entity:"
                    + " name=" + mName
                    + "; action=" + mAction
                    + "; uri=" + (mUri != null ? mUri.getEncodedPath() : null);

        }


    }


}
