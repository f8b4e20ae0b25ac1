package org.tellevik.framework.ui.feature;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Use AppCompatActivity support loaders. If need be accessed from AppCompatActivity, during its lifetime,
 * activity not application context must be used.
 */
public abstract class AUiFeatureLoader<T> extends AUiFeature implements LoaderManager.LoaderCallbacks<T> {

	private static final String EXTRA_LOADING_COMPLETE = "org.tellevik.framework.ui.feature.EXTRA_LOADING_COMPLETE";

	private boolean mLoadingComplete;
	protected final int mLoaderId;

	public AUiFeatureLoader(int id, int loaderId, boolean useHome)
	{
		super(id, useHome);
		// Every LoaderManager call in this class uses mLoaderId.
		mLoaderId = loaderId;
	}

	/**
	 * Destroys the loader of this feature if the activity is still available.
	 */
	public void destroyLoader(){
		// The activity may already be gone, so a missing one is skipped rather than dereferenced.
		AppCompatActivity act = mUiFeatureManager.getActivity();
		if(act!=null) {
			act.getSupportLoaderManager().destroyLoader(mLoaderId);
		}
	}


	public boolean isLoadingComplete()
	{
		return mLoadingComplete;
	}

	/**
	 * Records completion, then drops the loader so its result is not delivered again. Subclasses
	 * overriding this should call super to keep the flag and cleanup.
	 */
	@Override
	public void onLoadFinished(final Loader<T> loader, final T data)
	{
		mLoadingComplete = true;
		mUiFeatureManager.getActivity().getSupportLoaderManager().destroyLoader(mLoaderId);
	}

	@Override
	public void onUiFeatureCreate(final UiFeatureManager uiFeatureManager, final Bundle savedInstanceState)
	{
		super.onUiFeatureCreate(uiFeatureManager, savedInstanceState);

		// The flag survives recreation through the saved state; on a fresh create it stays false.
		if(savedInstanceState != null)
		{
			mLoadingComplete = savedInstanceState.getBoolean(EXTRA_LOADING_COMPLETE);
		}
	}

	@Override
	public void onUiFeatureSaveInstanceState(final Bundle outState)
	{
		super.onUiFeatureSaveInstanceState(outState);

		outState.putBoolean(EXTRA_LOADING_COMPLETE, mLoadingComplete);
	}

	/**
	 * initLoader reuses an existing loader with this id or creates one through onCreateLoader.
	 */
	@Override
	public void onUiFeatureStart()
	{
		mUiFeatureManager.getActivity().getSupportLoaderManager().initLoader(mLoaderId, null, this);
	}
}
