/*
 * Builds the request that fetches one page of reviews for a single URI. paramsToRequest makes sure
 * the model registry is initialized with the 1.2 model as default, then asks
 * RequestBuilderModel1_2 for a GET of the reviews at mUri. That request uses the current limit and
 * offset. setUri and setOffset only store values, which are read when the next request is built,
 * and invalidate puts the offset back to zero.
 */
package travel.opas.client.data.review;

import android.os.Bundle;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

public class ReviewsTankerPump extends ATankerPump implements IPageable {

	private String mUri;
	
	/**
	 * Page size sent with every request; protected so subclasses can change the default of 20.
	 */
	protected int mLimit = 20;
	private int mOffset = 0;

	ReviewsTankerPump(String tag, String owner) {
		super(tag, owner);
	}

	@Override
	protected Request paramsToRequest(String[] tankerDomainsIds) {
		// The registry is initialized before the default model is set, since setting a default
		// assumes a ready registry.
		Models.mInstance.ensureInitialized();
		Models.ensureModelDefault(Model1_2.class);
		return new RequestBuilderModel1_2(getContext())
		.tankerDomains(tankerDomainsIds, RequestBuilderModel1_2.class)
		.appendReviews(Action.GET, mUri, getLimit(), getFirstPageOffset(), null, null, null, null)
		.build(getContext());
	}
	
	public void setUri(String uri) {
		mUri = uri; 
	}

	@Override
	public void invalidate(Bundle bundle) {
		super.invalidate(bundle);
		// A fresh load starts again at offset 0 rather than at the last page requested.
		mOffset = 0;
	}

	@Override
	public int getLimit() {
		return mLimit;
	}

	@Override
	public void setOffset(int offset) {
		mOffset = offset;
	}
	
	@Override
	public int getFirstPageOffset() {
		return mOffset;
	}
	
	@Override
	protected String getResultEntityName() {
		return null;
	}

}
