/*
 * Gathers the per-entity results of one Request, each holding either a value or an error under the
 * entity's request name. It also keeps an overall ok flag and the first recorded error. The ok
 * flag follows the added entities only until one fails; after that it stays false and the first
 * error is kept. isOk and isCanceled also read the owning request's cancellation, so a canceled
 * request is never ok.
 */
package org.tellevik.framework.tanker;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;

public class Response {
    public class Entity {
        private final String mRequestName;
        private final IDataRoot mValue;
        private final TankerError mError;

        public Entity(String requestName, IDataRoot value) {
            mValue = value;
            mRequestName = requestName;
            mError = null;
        }

        public Entity(String requestName, TankerError error, int unused) {
            mValue = null;
            mRequestName = requestName;
            mError = error;
        }

        public String getRequestName() {
            return mRequestName;
        }

        public IDataRoot getValue() {
            return mValue;
        }

        public TankerError getError() {
            return mError;
        }
    }

    private final Request mRequest;
    private final Object mCallerToken;
    private TankerError mError;

    private LinkedList<Entity> mValues = new LinkedList<Entity>();
    private boolean mIsOk = false;

    public Response(Request req, Object callerToken) {
        this.mRequest = req;
        this.mCallerToken = callerToken;
    }

    public TankerError getError() {
        return mError;
    }

    /**
     * Throws NoSuchElementException when no entity has been added; getLastEntity does the same.
     */
    public Entity getFirst() {
        return mValues.getFirst();
    }

    public void addEntity(Entity value) {
        // State is updated only for the first entity or while every entity so far has succeeded.
        // Example: ok, ok, failed(E1), failed(E2) leaves mIsOk false and mError E1, and all four
        // entities are stored.
        if (mValues.isEmpty() || mIsOk) {
            mIsOk = value.getError() == null;
            if (value.getError() != null) {
                mError = value.getError();
            }
        }
        mValues.add(value);
    }

    public void addEntities(List<Entity> values) {
        for (Entity value : values) {
            // Unlike addEntity, a failing entity reached in the ok state is not stored and the
            // rest of the list is dropped. If the response had already failed, entities are
            // appended without checks.
            if (mValues.isEmpty() || mIsOk) {
                mIsOk = value.getError() == null;
                // the first failed entity stops adding
                if (value.getError() != null) {
                    mError = value.getError();
                    return;
                }
            }
            mValues.add(value);
        }
    }

    /**
     * Returns the first match in insertion order, or null; stored entities must have a non-null
     * request name.
     */
    public Entity find(String requestName) {
        for (Entity value : mValues)
            if (value.getRequestName().equals(requestName))
                return value;
        return null;
    }

    public Entity getLastEntity() {
        return mValues.getLast();
    }

    public List<Entity> getEntities() {
        return mValues;
    }

    public Entity getEntity(int index) {
        return mValues.get(index);
    }

    public Request getRequest() {
        return this.mRequest;
    }

    public boolean isOk() {
        return mIsOk && !mRequest.isCanceled();
    }

    public boolean isCanceled() {
        return mRequest.isCanceled();
    }

    public Object getCallerToken() {
        return mCallerToken;

    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Response [entities=");
        result.append(mValues.size());
        result.append("; ");
        if (mValues.size() > 0) {
            result.append("size=");
            result.append(mValues.size());
            result.append("]");
        } else if (mError != null) {
            result.append("error=");
            result.append(mError.toString());
            result.append("]");
        }

        return result.toString();
    }
}
