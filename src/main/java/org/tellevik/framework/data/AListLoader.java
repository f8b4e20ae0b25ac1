package org.tellevik.framework.data;

import java.util.List;

import org.tellevik.framework.task.AsyncResult;

public abstract class AListLoader<D, In, L extends AsyncResult<List<D>>> extends ALoader<In, L> {


    /**
     * Pairs the loaded list, or the error, with the input it was loaded for.
     */
    public static class ListLoaderResult<D, In> extends ALoader.LoaderResult<List<D>, In> {

        public ListLoaderResult(List<D> data, In inData) {
            super(data, inData);
        }

        public ListLoaderResult(Error error, In inData) {
            super(error, inData);
        }
    }
}
