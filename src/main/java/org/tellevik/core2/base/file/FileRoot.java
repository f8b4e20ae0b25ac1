/*
 * Wraps one downloaded file and its etag as a non-list data root that also serves as its own
 * metadata view. Callers read the file back through getData(FileData.class). List access, copying,
 * custom properties and total count throw UnsupportedOperationException, while the paging getters
 * answer with fixed "no paging" values. Content length is the only state that changes: it stays -1
 * until setContentLengthMetadata stores a value.
 */
package org.tellevik.core2.base.file;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Iterator;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;

public class FileRoot
    implements IDataRoot, IDataRoot.IMetadata {
    /**
     * Data for the case, when the root is a file.
     */
    public static class FileData {

        /**
         * The downloaded file.
         */
        public final File mFile;

        /**
         * The file descriptor of the file.
         */
        public final FileDescriptor mFileDescriptor;

        /**
         * The etag belonging to the file.
         */
        public final String mEtag;

        /**
         * Only the file and etag come from the caller; the descriptor is set to null here.
         */
        public FileData(File file, String etag) {
            mFile = file;
            mEtag = etag;
            mFileDescriptor = null;
        }

    }

    private static class Metadata {
        /**
         * -1 marks an unknown length, and getContentLength reports it until
         * setContentLengthMetadata is called.
         */
        long mContentLength = -1;
    }

    private Metadata mMetadata = new Metadata();
    private final IModel mModel;
    private FileData mRoot;

    public FileRoot(File file, String etag, IModel model) {
        mModel = model;
        mRoot = new FileData(file, etag);
    }

    @Override
    public IModel getModel() {
        return mModel;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(Class<T> classOfT) throws IllegalArgumentException {
        // The match is on the exact class object, so asking for Object.class or any other type
        // fails with IllegalArgumentException rather than converting.
        if (FileData.class != classOfT) {
            throw new IllegalArgumentException();
        }
        return (T) mRoot;
    }

    @Override
    public <T> Iterator<T> getIterator(Class<T> classOfT) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<T> getDataAsList(Class<T> classOfT) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getListElement(Class<T> classOfT, int i) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListItem(int i) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDataRoot copy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getContentLength() {
        return mMetadata.mContentLength;
    }

    @Override
    public String getCustomPropertyAsString(String key) {
        throw new UnsupportedOperationException();
    }

    public void setContentLengthMetadata(long contentLength) {
        mMetadata.mContentLength = contentLength;
    }

    @Override
    public int getTotalCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLastPageSize() {
        // -1 here and in getListSize signals that the root holds no list.
        return -1;
    }

    @Override
    public int getListSize() {
        return -1;
    }

    @Override
    public IDataRoot.IMetadata getMetadata() {
        // The root is its own metadata, so the returned view also sees later
        // setContentLengthMetadata calls.
        return this;
    }

    @Override
    public String getNextPageUri() {
        return null;
    }

    @Override
    public int getPagingOffset() {
        // Offset 0 is returned unconditionally because no paging metadata is ever stored for a
        // file.
        return 0;
    }

    @Override
    public String getPreviosPageUri() {
        return null;
    }

    @Override
    public boolean isList() {
        return false;
    }

}
