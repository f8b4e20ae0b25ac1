package org.tellevik.framework.ui.feature;

import android.os.Bundle;

import androidx.loader.content.Loader;

import org.tellevik.framework.data.mtg.dataroot.TankerLoader;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;

/**
 * This abstract class require valid tanker request and load it as Tanker response.
 * 
 * Extend onLoadFinished if need get response. 
 */
public abstract class AUIFeatureTankerLoader extends AUiFeatureLoader<Response>
{

	
	/**
	 * Tag passed to each TankerLoader this feature creates.
	 */
	private final String mLogTag;
	
	/**
	 * Defaults useHome to true.
	 */
	public AUIFeatureTankerLoader(String logTag, int id, int loaderId)
	{
		this(logTag, id, loaderId, true);
	}

	public AUIFeatureTankerLoader(String logTag, int id, int loaderId, boolean useHome)
	{
		super(id, loaderId, useHome);
		mLogTag = logTag;
	}
	
	/**
	 * getRequest is called each time a loader is created; a null request fails fast instead of
	 * reaching TankerLoader.
	 */
	@Override
	public Loader<Response> onCreateLoader(final int id, final Bundle args)
	{
		final Request r = getRequest();
		if(r==null)
		{
			throw new IllegalStateException("Tanker requests not provided");
		}
		
		return new TankerLoader(mLogTag, mUiFeatureManager.getActivity(), r, args);
	}
	
	/**
	 * Must return a non-null request whenever the loader may be created.
	 */
	protected abstract Request getRequest();
}
