/*
 * Process-wide registry of the app's data models, held by the single enum constant mInstance. init
 * starts a background thread that loads each model from its embedded definition into mModels, then
 * opens a ConditionVariable. ensureInitialized and the lookup methods block on that variable, so
 * callers wait until loading ends. init or ensureInitialized must run before findModel or
 * getModel, or those two throw. Lookups are linear scans of the list, by scheme string or by exact
 * class name.
 */
package org.tellevik.framework.model;

import android.os.ConditionVariable;

import java.util.ArrayList;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.model.history.ModelHistory;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.model.purchase.ModelPurchase;
import org.tellevik.framework.model.quizresults.ModelQuizResults;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.model.userstory.ModelUserStory;

import travel.opas.client.util.Log;

public enum Models {
    mInstance;

    private final static String LOG_TAG = Models.class.getSimpleName();

    /**
     * 0 - the models is OK, >0 - error
     * @return the init code
     */
    public  int ensureInitialized() {
        // force init first
        if (mBlockVariable == null)
            init();
        // wait for initialization complete
        mBlockVariable.block();
        return mInitCode;
    }
    public void init() {
        // Only the first call creates the condition variable and starts the loader thread; later
        // calls find it set and do nothing.
        if (mBlockVariable == null)
        {
            Log.d(LOG_TAG, "Start initialization");
            mBlockVariable = new ConditionVariable();
            (new Thread(mInitRunnable)).start();
        }
    }

    /**
     * Returns the first model whose scheme equals the argument, or null when none does.
     */
    public IModel findModel(String scheme) {
        ensureInitializedOrThrowException("findModel");

        for (IModel m : mModels)
            if (m.getScheme().equals(scheme))
                return m;

        return null;
    }

    /**
     * Compares class names, so only a model of exactly klass matches, not a subclass; returns null
     * when none is registered.
     */
    public <T extends IModel> T getModel(Class<T> klass) {
        ensureInitializedOrThrowException("getModel");

        for (IModel m : mModels)
            if (m.getClass().getName().equals(klass.getName()))
                return (T)m;

        return null;
    }

    /**
     * Reads index 0, which the loader fills with Model1_2, without waiting for loading; throws
     * when that model's class name differs from klass.
     */
    public static <T extends IModel> T ensureModelDefault(Class<T> klass) {
        T model = (T) mInstance.mModels.get(0);
        Class<?> c = model.getClass();
        if (!c.getName().equals(klass.getName()))
            throw new RuntimeException("The default model is different");

        return model ;
    }

    /**
     * Checks that model is exactly of class klass by name before the unchecked cast, so a mismatch
     * fails here rather than at the caller's use.
     */
    public static <T extends IModel> T ensureModel(IModel model, Class<T> klass) {
        Class<?> c = model.getClass();
        if (!c.getName().equals(klass.getName()))
            throw new RuntimeException("The expected model is different");

        return (T) model ;
    }

    /**
     * The singleton; the type argument only names the model the caller looks up next.
     */
    public static <T extends IModel> Models getInstance() {
        return mInstance;
    }

    /**
     * Throws when init was never called; otherwise waits for loading to finish, exactly as
     * ensureInitialized does.
     */
    private void ensureInitializedOrThrowException(String methodName) {
        if (mBlockVariable == null)
        {
            throw new RuntimeException(methodName + " failed since the models not initialized"
                    + " or initialization failed (code=" + Integer.toHexString(mInitCode)+")");
        }
        mBlockVariable.block();
    }

    private ArrayList<IModel> mModels = new ArrayList<IModel>(6);
    private ConditionVariable mBlockVariable;
    /**
     * Stays 1 until the loader finishes, then becomes 0; an error message built before that shows
     * code=1.
     */
    private int mInitCode = 1;

    /**
     * Adds the eight models in a fixed order; ensureModelDefault relies on Model1_2 being first at
     * index 0.
     */
    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Start background initialization...");

            mModels.add(Model1_2.loadFromAssetFile());
            mModels.add(ModelBookmark.loadFromAssetFile());
            mModels.add(ModelHistory.loadFromAssetFile());
            mModels.add(ModelPurchase.loadFromAssetFile());
            mModels.add(ModelReview.loadFromAssetFile());
            mModels.add(ModelQuizResults.loadFromAssetFile());
            mModels.add(ModelIziPrivate.loadFromAssetFile());
            mModels.add(ModelUserStory.loadFromAssetFile());

            // Set before open so any thread released by block already sees the success code.
            mInitCode = 0;
            Log.d(LOG_TAG, "Background initialization complete");
            // Opening last wakes every thread waiting in block, and later block calls return at
            // once.
            mBlockVariable.open();
        }
    };
}
