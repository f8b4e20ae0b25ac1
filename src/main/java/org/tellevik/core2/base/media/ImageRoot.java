/*
 * Wraps one image as a single, non-list data root tied to a model, stored as an ImageData record
 * of Bitmap, etag and file URI. Readers fetch the record with getData(ImageData.class).
 * getMetadata returns the object itself, whose content length stays -1 until
 * setContentLengthMetadata stores a value. The list and paging accessors report no list (false, 0,
 * null), while copy, iteration, list reads, item removal, custom properties and total count throw.
 */
package org.tellevik.core2.base.media;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;

public class ImageRoot implements IDataRoot, IDataRoot.IMetadata {

    /**
     * Keeps the metadata apart from the image record; its only field is the content length.
     */
    private static class Metadata {

        /**
         * -1 marks a length that was never set, so getContentLength returns -1 until
         * setContentLengthMetadata runs.
         */
        long mContentLength = -1;

        Metadata() {
            super();
        }
    }

    public static class ImageData {

        public Bitmap bitmap;

        public String etag;

        public String fileUri;

    }

    private final IModel mModel;

    private Metadata mMetadata = new Metadata();

    /**
     * The record handed out by getData; the bitmap/etag constructor always creates a fresh one, so
     * it is non-null on that path.
     */
    private ImageData mRoot;

    /**
     * Keeps the given ImageData object itself, so setFileUri writes into the caller's instance.
     * The data must not be null if setFileUri will be called.
     */
    public ImageRoot(ImageData data, IModel model) {
        mModel = model;
        mRoot = data;
    }

    /**
     * Builds a new ImageData with fileUri left null; setFileUri can fill it in later.
     */
    public ImageRoot(Bitmap bitmap, String etag, IModel model) {
        mModel = model;
        mRoot = new ImageData();
        mRoot.bitmap = bitmap;
        mRoot.etag = etag;
    }

    @Override
    public IModel getModel() {
        return mModel;
    }

    @Override
    public IMetadata getMetadata() {
        return this;
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public int getListSize() {
        return 0;
    }

    @Override
    public int getPagingOffset() {
        return 0;
    }

    @Override
    public int getLastPageSize() {
        return 0;
    }

    @Override
    public String getNextPageUri() {
        return null;
    }

    @Override
    public String getPreviosPageUri() {
        return null;
    }

    @Override
    public <T> Iterator<T> getIterator(Class<T> cls) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDataRoot copy() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(Class<T> cls) {
        // Only the exact class matches, so asking for a subclass or Object.class reaches the
        // exception, whose message is the requested class's canonical name. The held record itself
        // is returned, so edits made through it change this root.
        if (cls == ImageData.class) {
            return (T) mRoot;
        }
        throw new IllegalArgumentException(cls.getCanonicalName());
    }

    @Override
    public <T> List<T> getDataAsList(Class<T> cls) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getListElement(Class<T> cls, int position) throws IllegalArgumentException {
        throw new IllegalArgumentException();
    }

    @Override
    public void removeListItem(int position) throws IllegalArgumentException {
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

    public void setContentLengthMetadata(long length) {
        mMetadata.mContentLength = length;
    }

    @Override
    public int getTotalCount() {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes into the held record, so the new URI is also seen by anyone who already got that
     * record from getData.
     */
    public void setFileUri(String fileUri) {
        mRoot.fileUri = fileUri;
    }
}
