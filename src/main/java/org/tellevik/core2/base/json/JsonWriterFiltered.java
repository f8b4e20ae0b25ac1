/*
 * Streams JSON through Gson's JsonWriter while dropping fields inside the _data object whose
 * dotted paths the filter rejects. name() tracks the current path in mStackBuilder, starting from
 * the root path given to the constructor. Once a non-reserved name's path is rejected, mSkipPath
 * holds it and every write call is suppressed until the writer leaves that path. Arrays add no
 * path segment, so array elements share their parent's path. Filtering switches on at the name
 * _data and off when the object that name opened is closed.
 */
package org.tellevik.core2.base.json;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

/**
 * JSON writer which omits the data, which are not needed.
 */
public class JsonWriterFiltered
    extends JsonWriter {

    private final IJsonParcelableFilter mFilter;

    /**
     * True only while writing inside _data; outside it, every call passes straight through.
     */
    private boolean mCheckFilter;

    /**
     * Path of the field currently being skipped, or null while output is being written.
     */
    private String mSkipPath;

    /**
     * Object nesting depth within _data, reset to 1 at the _data name; beginObject raises it and
     * endObject lowers it.
     */
    private int mStackDepth = 1;

    /**
     * Depth at which the last path segment was appended. When it equals mStackDepth, the next name
     * is a sibling.
     */
    private int mPreviousStackDepth = 1;

    private StringBuilder mStackBuilder;

    /**
     * Path current at each open array, so endArray can tell whether it is closing the array that
     * was skipped.
     */
    private Stack<String> mArrayStack = new Stack<String>();

    public JsonWriterFiltered(Writer out, String rootPath, IJsonParcelableFilter filter) {
        super(out);
        mFilter = filter;
        mStackBuilder = new StringBuilder(rootPath);
    }

    @Override
    public JsonWriter name(String name)
        throws IOException {

        if (name.equals("_data")) {
            mCheckFilter = true;
            mStackDepth = 1;
            mPreviousStackDepth = 1;
            super.name(name);
        } else if (mCheckFilter) {
            // Example with root path r and _data {"a":1,"b":{"c":2}}: name a appends to give r.a,
            // name b at the same depth replaces it to give r.b, and c one object deeper appends to
            // give r.b.c.
            if (mPreviousStackDepth == mStackDepth) {
                mStackBuilder.replace(mStackBuilder.lastIndexOf(String.valueOf('.')) + 1, mStackBuilder.length(), name);
            } else {
                mStackBuilder.append(String.valueOf('.')).append(name);
            }
            mPreviousStackDepth = mStackDepth;

            String prefix = mStackBuilder.toString();

            // Skipping stops once the current path is neither the skipped path nor below it.
            if (mSkipPath != null && !prefix.equals(mSkipPath) && !prefix.startsWith(mSkipPath + '.')) {
                mSkipPath = null;
            }
            // Reserved names are never skipped. For a rejected path, the name is not written and
            // its value is suppressed.
            if (mSkipPath == null && !mFilter.reservedField(name) && mFilter.shouldSkipPath(prefix)) {
                mSkipPath = prefix;
            }
            if (mSkipPath == null) {
                super.name(name);
            }
        } else {
            super.name(name);
        }

        return this;
    }

    @Override
    public JsonWriter beginArray()
        throws IOException {

        if (mSkipPath == null) {
            super.beginArray();
        }
        mArrayStack.push(mStackBuilder.toString());

        return this;
    }

    @Override
    public JsonWriter endArray()
        throws IOException {

        if (mSkipPath == null) {
            super.endArray();
        }
        String prefix = mArrayStack.pop();
        if (mSkipPath != null && prefix.equals(mSkipPath)) {
            mSkipPath = null;
        }

        return this;
    }

    @Override
    public JsonWriter beginObject()
        throws IOException {

        if (mCheckFilter) {
            mStackDepth++;
        }

        if (mSkipPath == null) {
            super.beginObject();
        }

        return this;
    }

    @Override
    public JsonWriter endObject()
        throws IOException {

        if (mCheckFilter) {
            // An object without names appended no path segment, so there is nothing to drop.
            boolean emptyObject = mPreviousStackDepth < mStackDepth;
            mStackDepth--;
            if (!emptyObject) {
                mPreviousStackDepth--;
                mStackBuilder.delete(mStackBuilder.lastIndexOf(String.valueOf('.')), mStackBuilder.length());
            }
            String prefix = mStackBuilder.toString();
            // Closing the skipped object itself ends skipping without writing its brace, because
            // its beginObject was suppressed. The array check keeps skipping when the object is an
            // element of a skipped array with the same path.
            if (mSkipPath != null && prefix.equals(mSkipPath) && (mArrayStack.isEmpty() || !prefix.equals(mArrayStack.peek()))) {
                mSkipPath = null;
            } else if (mStackDepth == 1) {
                mCheckFilter = false;
                mSkipPath = null;
                super.endObject();
            } else if (mSkipPath == null || (mSkipPath != null && !prefix.contains(mSkipPath))) {
                mSkipPath = null;
                super.endObject();
            }
        } else {
            super.endObject();
        }

        return this;
    }

    @Override
    public JsonWriter value(String value)
        throws IOException {

        if (mSkipPath == null) {
            super.value(value);
        }

        return this;
    }

    @Override
    public JsonWriter nullValue()
        throws IOException {

        if (mSkipPath == null) {
            super.nullValue();
        }

        return this;
    }

    @Override
    public JsonWriter value(boolean value)
        throws IOException {

        if (mSkipPath == null) {
            super.value(value);
        }

        return this;
    }

    @Override
    public JsonWriter value(Boolean value)
        throws IOException {

        if (mSkipPath == null) {
            super.value(value);
        }

        return this;
    }

    @Override
    public JsonWriter value(double value)
        throws IOException {

        if (mSkipPath == null) {
            super.value(value);
        }

        return this;
    }

    @Override
    public JsonWriter value(long value)
        throws IOException {

        if (mSkipPath == null) {
            super.value(value);
        }

        return this;
    }

    @Override
    public JsonWriter value(Number value)
        throws IOException {

        if (mSkipPath == null) {
            super.value(value);
        }

        return this;
    }
}
