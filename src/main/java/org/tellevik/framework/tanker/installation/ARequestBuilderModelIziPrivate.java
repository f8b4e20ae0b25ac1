/*
 * Builds the requests for ModelIziPrivate and queues them, using a fluent API. Each public append
 * method creates an Entity through a private builder, adds it with appendEntity and returns this,
 * so calls can be chained. Each builder resolves the authority, asks UrisModelIziPrivate for the
 * endpoint URI using the model's scheme, and fills the entity through createIziPrivateEntity with
 * name, extra, action, URI and an optional body. The invite builder is the exception: it sends
 * email and language as query items and sets no body. The installation and bookmark builders take
 * the action from the caller, while the others fix it to GET, POST, DELETE or PUT.
 */
package org.tellevik.framework.tanker.installation;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.util.LinkedList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.model.izi_private.UrisModelIziPrivate;
import org.tellevik.framework.tanker.ARequestBuilder;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request.Entity;

public abstract class ARequestBuilderModelIziPrivate extends ARequestBuilder{

	/**
	 * The model is fetched from the shared Models instance each time a builder is constructed and
	 * passed to ARequestBuilder. mModel, whose scheme every URI below uses, is not declared here,
	 * so it comes from that superclass.
	 */
	public ARequestBuilderModelIziPrivate() {
		super(Models.mInstance.getModel(ModelIziPrivate.class));
	}
	
	/*
	 * Fluent API
	 */
	
	public ARequestBuilderModelIziPrivate appendSaveInstallation(Action action, IDataRoot value, String name, Bundle extra){
		// The caller chooses the action. The body is the JSON form of value.
		appendEntity(createSaveInstallation(action, value, name, extra));
		return this;
	}
	
	/**
	 * The JSON array string becomes the request body unchanged. The fetch and remove variants
	 * below work the same way and differ only in the endpoint URI.
	 */
	public ARequestBuilderModelIziPrivate appendCreateBookmarks(Action action, String jsonArray, String name, Bundle extra){
		appendEntity(createBookmarks(action, jsonArray, name, extra));
		return this;
	}
	
	public ARequestBuilderModelIziPrivate appendFetchBookmarks(Action action, String jsonArray, String name, Bundle extra){
		appendEntity(createFetchBookmarks(action, jsonArray, name, extra));
		return this;
	}
	
	public ARequestBuilderModelIziPrivate appendRemoveBookmarks(Action action, String jsonArray, String name, Bundle extra){
		appendEntity(createRemoveBookmarks(action, jsonArray, name, extra));
		return this;
	}
	
	/**
	 * Listing sends no body. Only the action and the list endpoint define the request.
	 */
	public ARequestBuilderModelIziPrivate appendListBookmarks(Action action, String name, Bundle extra){
		appendEntity(createListBookmarks(action, name, extra));
		return this;
	}
	
	/**
	 * Always a GET with no body, sent to the same URI that appendCreateAppContentProvider posts
	 * to.
	 */
	public ARequestBuilderModelIziPrivate appendGetAppContentProvider(String name, Bundle extra) {
		appendEntity(getAppContentProvider(name, extra));
		return this;
	}
	
	/**
	 * Always a POST of dataJsoned to the app content provider URI.
	 */
	public ARequestBuilderModelIziPrivate appendCreateAppContentProvider(String dataJsoned, String name, Bundle extra) {
		appendEntity(createAppContentProvider(dataJsoned, name, extra));
		return this;
	}

	/**
	 * The provider id is passed to the URI builder, so the endpoint depends on which provider the
	 * attraction is created under.
	 */
	public ARequestBuilderModelIziPrivate appendCreateContentProviderTouristAttraction(String appContentProviderId,
			String dataJsoned, String name, Bundle extra) {
		appendEntity(createContentProviderTouristAttraction(appContentProviderId, dataJsoned, name, extra));
		return this;
	}
	
	/**
	 * Always a GET with no body. The temporary id returned when an attraction was created goes
	 * into the status URI.
	 */
	public ARequestBuilderModelIziPrivate appendGetTouristAttractionCreationStatus(
			String touristAttractionTempId, String name, Bundle extra) {
		appendEntity(createGetTouristAttractionCreationStatus(touristAttractionTempId, name, extra));
		return this;
	}
	
	/**
	 * Always a DELETE with no body, sent to the URI built from the attraction id.
	 */
	public ARequestBuilderModelIziPrivate appendDeleteTouristAttraction(
			String touristAttractionId, String name, Bundle extra) {
		appendEntity(createDeleteTouristAttractionEntity(touristAttractionId, name, extra));
		return this;
	}

	/**
	 * Always a PUT, with the sign-in JSON as the body.
	 */
	public ARequestBuilderModelIziPrivate appendSendUserSignInInfo(
			String signInJsoned, String name, Bundle extra) {
		appendEntity(createSendUserSignInInfoEntity(signInJsoned, name, extra));
		return this;
	}
	
	/**
	 * A null email or language is left out of the query instead of being sent empty.
	 */
	public ARequestBuilderModelIziPrivate appendInviteAppContentProvider(
			String appId, String email, String language, String name,
			Bundle extra) {
		appendEntity(createContentProviderInviteEntity(appId, email, language, name, extra));
		return this;
	}

	/*
	 * Request builders API
	 */
	
	private Entity createSaveInstallation(Action action, IDataRoot value, String name, Bundle extra){
		// In every builder the authority of the URI comes from getAuthority() when that is
		// non-null, and from getCurrentAuthority() otherwise.
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getInstallationUri(mModel.getScheme(), resolvedAuthority);
		
		// value must be non-null and able to supply its data as a Gson JsonElement. toString then
		// gives the compact JSON text used as the body.
		final String json = value.getData(JsonElement.class).toString();
		
		return createIziPrivateEntity(action, uri, json, name, extra);
	}

	private Entity createFetchBookmarks(Action action, String jsonArray, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getFetchBookmarkUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(action, uri, jsonArray, name, extra);
	}
	
	private Entity createListBookmarks(Action action, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getListBookmarkUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(action, uri, null, name, extra);
	}
	
	private Entity createRemoveBookmarks(Action action, String jsonArray, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getRemoveBookmarkUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(action, uri, jsonArray, name, extra);
	}
	
	private Entity createBookmarks(Action action, String jsonArray, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getCreateBookmarkUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(action, uri, jsonArray, name, extra);
	}
	
	/**
	 * Shared by every builder except the invite one. Despite its name, jsonArray holds any body,
	 * and it is null for the list, get, status and delete requests. No query items are set, so all
	 * parameters travel in the URI path or the body.
	 */
	private Entity createIziPrivateEntity(Action action, Uri uri,
			String jsonArray, String name, Bundle extra) {
		final Entity entity = createEntity();
		entity.setName(name);
		entity.setExtra(extra);
		entity.setRequest(action, uri, null, null, null);
		entity.setBody(jsonArray);
		return entity;
	}
	
	private Entity getAppContentProvider(String name, Bundle extra){
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getAppContentProviderUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(Action.GET, uri, null, name, extra);
	}
	
	private Entity createAppContentProvider(String dataJsoned, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getAppContentProviderUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(Action.POST, uri, dataJsoned, name, extra);
	}
	
	private Entity createContentProviderTouristAttraction(
			String appContentProviderId, String dataJsoned, String name,
			Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getContentProviderTouristAttractionsUri(mModel.getScheme(), resolvedAuthority, appContentProviderId);
		return createIziPrivateEntity(Action.POST, uri, dataJsoned, name, extra);
	}

	private Entity createGetTouristAttractionCreationStatus(
			String appTemporaryId, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority(); 
		final Uri uri = UrisModelIziPrivate.getTouristAttractionCreationStatusUri(mModel.getScheme(), resolvedAuthority, appTemporaryId);
		return createIziPrivateEntity(Action.GET, uri, null, name, extra);
	}
	
	private Entity createDeleteTouristAttractionEntity(
			String touristAttractionId, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority();
		final Uri uri = UrisModelIziPrivate.getTouristAttractionUri(mModel.getScheme(), resolvedAuthority, touristAttractionId);
		return createIziPrivateEntity(Action.DELETE, uri, null, name, extra);
	}
	
	private Entity createSendUserSignInInfoEntity(String signInJsoned,
			String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority();
		final Uri uri = UrisModelIziPrivate.getUserSignInInfoUri(mModel.getScheme(), resolvedAuthority);
		return createIziPrivateEntity(Action.PUT, uri, signInJsoned, name, extra);
	}
	
	private Entity createContentProviderInviteEntity(String appId,
			String email, String language, String name, Bundle extra) {
		final String authority = getAuthority();
		final String resolvedAuthority = authority != null ? authority : getCurrentAuthority();
		final Uri uri = UrisModelIziPrivate.getAppContentProviderInviteUri(mModel.getScheme(), resolvedAuthority, appId);
		final LinkedList<Pair<String, String>> queryItems = new LinkedList<Pair<String,String>>();
		if (email != null){
			queryItems.add(new Pair<String, String>("email", email));
		}
		if (language != null){
			queryItems.add(new Pair<String, String>("language", language));
		}
		final Entity entity = createEntity();
		entity.setName(name);
		entity.setExtra(extra);
		// Unlike createIziPrivateEntity, this passes the query items and sets no body, so the
		// invite data travels only in the query.
		entity.setRequest(Action.POST, uri, null, null, queryItems);
		return entity;
	}
	
}
