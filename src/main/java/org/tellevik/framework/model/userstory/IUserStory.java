package org.tellevik.framework.model.userstory;

import android.content.Context;

import java.util.List;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.model.izi_private.ITouristAttraction;

/**
 * A story the user writes: its texts, place, images and audio, and the state of its publishing.
 */
public interface IUserStory {

    public String getUUID();

    public String getTitle();

    public String getDescription();

    public String getStatus();

    public String getLanguage();

    public double getLatitude();

    public double getLongitude();

    public String getPlace();

    public String getPublishedUUID();

    public String getPublishedStatus();

    public String getProcessingErrors();

    public String getPublishingErrorCode();

    public long getLastUpdated();

    public List<IUserImage> getImages();

    public IUserAudio getAudio();

    public String getContentProviderUUID();

    /**
     * The story as an mtgobject, so the screens show it as any other tourist attraction.
     */
    public IMTGObject convertToMtgObject(Context context);

    /**
     * The story as the private API takes it to publish.
     */
    public ITouristAttraction convertToTouristAttraction(Context context);
}
