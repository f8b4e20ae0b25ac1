/*
 * Describes one media item by uuid, type, title, order, duration, URI and URL, with flags for map,
 * story, YouTube and offline use. Extending Parcelable lets implementations travel in Android
 * Intents and Bundles.
 */
package org.tellevik.core2.v1_2;

import android.os.Parcelable;

import org.tellevik.core2.IDataRoot;

public interface IMedia extends IDataRoot, Parcelable {

	public int getDuration(); 
	
	public int getOrder();
	
	public String getTitle();
	
	public String getType();

	public String getUri();

	public String getUrl();

	public String getUuid();

	public boolean isMap();
	
	public boolean isOfflineAvailable();

	public boolean isStory();

	public boolean isYoutube();
	
}
