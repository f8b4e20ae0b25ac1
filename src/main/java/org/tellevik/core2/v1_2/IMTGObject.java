/*
 * Describes the central object of the model. It has kind flags (tour, museum, quest, city and
 * others) and links to its publisher, provider, location, map, schedule, rating and sponsors. Its
 * content is selected by code. It is both an IDataRoot and IJsonParcelable. Purchase state,
 * distance, trigger zones and the user's review have setters or adders, so instances carry mutable
 * state on top of what was loaded.
 */
package org.tellevik.core2.v1_2;

import com.google.gson.JsonObject;

import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.IJsonParcelable;

public interface IMTGObject 
	extends 
		IDataRoot,
		IJsonParcelable
		{

	public void addTriggerZone(ITriggerZone triggerZone);

	public boolean canBePurchased();
	
	public String getCategory();

	public ICity getCity();

	public IContacts getContacts();

	/**
	 * The single-code and code-array overloads each return one IContent; getContents gives all of
	 * them.
	 */
	public IContent getContent(String code);
	
	public IContent getContent(String[] codes);

	public IContentProvider getContentProvider();

	public IContent[] getContents();
	
	public ICountry getCountry();
	
	public int getDistance();
	
	public float getDistanceTo();
	
	public int getDuration();
	
	public IContent getFirstContent();

	public String getHash();
	
	public String[] getLanguages();
	
	public ILocation getLocation();

	public IMap getMap();
	
	public JsonObject getMyReview();

	public String getParentUuid();
	
	public IPublisher getPublisher();
	
	public IPurchase getPurchase();

	public IRating getRating();

	public ISchedule getSchedule();
 	
 	public List<ISponsor> getSponsors();

	public List<ITriggerZone> getTriggerZones();
	
	public String getType();

	public String getUri();

	public String getUuid();

	public boolean isBeingPurchased();

	public boolean isCity();
	
	public boolean isCollection();

	public boolean isConverted();

	public boolean isCountry();
	
	public boolean isExhibit();

	public boolean isHidden();
	
	public boolean isLimited();

	public boolean isMuseum();
	
	public boolean isPublished();
	
	public boolean isPurchased();

	public boolean isQuest();
	
	public boolean isStoryNavigation();

	public boolean isTA();
	
	public boolean isTour();

	/**
	 * Purchase is tracked through three setters: the purchase details, the purchased flag and the
	 * in-progress flag read by isBeingPurchased.
	 */
	public void setBeingPurchased(boolean isBeingPurchased);
	
	public void setDistanceTo(float distance);

	public void setMyReview(JsonObject review);

	public void setPurchase(IPurchase purchase);

	public void setPurchased(boolean isPurchased);
	
}
