/*
 * Base for loaders whose result is a list of D. The paging input (limit, offset, extras) lives in
 * a ListInData, and results are wrapped in ListLoaderResult. Caching and redelivery of the last
 * result come from ALoader.
 */
package org.tellevik.framework.data;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.tellevik.framework.task.AsyncResult;

public abstract class AListLoader<D, In extends AListLoader.ListInData, L extends AsyncResult<List<D>>> extends ALoader<In, L> {

    /**
     * A list's input: at most limit items (0 or less: no limit) from offset on.
     */
    public static class ListInData extends ALoader.ALoaderInData {
        private int mLimit;
        private int mOffset;
        private Bundle mExtras;

        protected ListInData() {
        }

        public ListInData(int limit, int offset, Bundle extras) {
            mLimit = limit;
            mOffset = offset;
            mExtras = extras;
        }

        public int getLimit() {
            return mLimit;
        }

        public int getOffset() {
            return mOffset;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * Only limit and offset are compared, so two inputs that differ only in extras count as
         * the same request.
         */
        @Override
        protected boolean compare(ALoader.ALoaderInData newParams) {
            ListInData params = (ListInData) newParams;
            return params.mLimit == mLimit && params.mOffset == mOffset;
        }
    }

    /**
     * Writes the paging values into the input object that ALoader's constructor got from
     * createInData(). A subclass's createInData() must therefore return a non-null ListInData (or
     * subclass), or this constructor fails.
     */
    public AListLoader(Context context, int limit, int offset, Bundle extras) {
        super(context);
        ListInData inData = getInData();
        inData.mLimit = limit;
        inData.mOffset = offset;
        inData.mExtras = extras;
    }


    public static class ListLoaderResult<D, In> extends ALoader.LoaderResult<List<D>, In> {

        public ListLoaderResult(List<D> data, In inData) {
            super(data, inData);
        }

        public ListLoaderResult(Error error, In inData) {
            super(error, inData);
        }
    }
}
