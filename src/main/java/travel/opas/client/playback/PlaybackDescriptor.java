/*
 * Identifies a playback by object uuid, language and mode, and carries extra launch data: the
 * now-playing intent, free-walking flag, UI context, metadata and a trigger. Equality and hashCode
 * use only uuid, language and mode, ignoring case in the two strings, so descriptors built
 * separately by clients and by the service match whenever those three agree.
 */
package travel.opas.client.playback;

import android.content.Intent;

import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import travel.opas.client.playback.trigger.Trigger;

public class PlaybackDescriptor
{
    public final String mUuid;
    public final String mLanguage;
    public final PlaybackMode mPlaybackMode;
    public final Intent mNowPlayingIntent;
    public final boolean mFreeWalking;
    public final String mUIContext;

    /**
     * The only mutable identity-free state besides mMetadata; set through the package-private
     * applyTrigger and ignored by equals and hashCode.
     */
    private Trigger mTrigger;

    /**
     * Public and not final; left null by the first two constructors.
     */
    public Map<String, Object> mMetadata;

    public enum PlaybackMode
    {
        SINGLE,
        TOUR,
        VIDEO,
        OUTDOOR_QUEST,
        FREE_WALKING,
    }

    /**
     * Free walking is false and metadata null with this constructor.
     */
    public PlaybackDescriptor(String uuid, String language, String uiContext, PlaybackMode mode, Intent nowPlayingIntent)
    {
        mUuid = uuid;
        mLanguage = language;
        mPlaybackMode = mode;
        mNowPlayingIntent = nowPlayingIntent;
        mFreeWalking = false;
        mUIContext = uiContext;
    }

    public PlaybackDescriptor(String uuid, String language, String uiContext, PlaybackMode mode, Intent nowPlayingIntent,
                              boolean isFreeWalking)
    {
        mUuid = uuid;
        mLanguage = language;
        mPlaybackMode = mode;
        mNowPlayingIntent = nowPlayingIntent;
        mFreeWalking = isFreeWalking;
        mUIContext = uiContext;
    }

    public PlaybackDescriptor(String uuid, String language, String uiContext, PlaybackMode mode, Intent nowPlayingIntent,
                              boolean isFreeWalking, Map<String, Object> metadata)
    {
        mUuid = uuid;
        mLanguage = language;
        mPlaybackMode = mode;
        mNowPlayingIntent = nowPlayingIntent;
        mFreeWalking = isFreeWalking;
        mUIContext = uiContext;
        mMetadata = metadata;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof PlaybackDescriptor))
        {
            return false;
        }
        PlaybackDescriptor descriptor = (PlaybackDescriptor)obj;
        // Delegates to the three-field overload, so the other descriptor's uuid, language and mode
        // must be non-null.
        return equals(descriptor.mUuid, descriptor.mLanguage, descriptor.mPlaybackMode);
    }

    public boolean equals(String uuid, String language, PlaybackMode mode)
    {
        // Calls are made on the arguments, so a null argument throws NullPointerException, while a
        // null field here just yields false.
        return uuid.equalsIgnoreCase(mUuid) && language.equalsIgnoreCase(mLanguage) && mode.equals(mPlaybackMode);
    }

    @Override
    public int hashCode()
    {
        // Folding case keeps hashCode consistent with the case-insensitive equals, e.g. "ABC" and
        // "abc" both hash as "abc".
        return new HashCodeBuilder(17, 37).append(foldCase(mUuid)).append(foldCase(mLanguage)).append(mPlaybackMode).hashCode();
    }

    /**
     * Upper- then lower-casing each char matches how String.equalsIgnoreCase compares chars, so
     * any two strings it calls equal fold to the same result, e.g. 'I' and 'i' both become 'i'.
     * Null stays null.
     */
    private static String foldCase(String s)
    {
        if (s == null)
        {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = Character.toLowerCase(Character.toUpperCase(chars[i]));
        }
        return new String(chars);
    }

    void applyTrigger(Trigger trigger)
    {
        mTrigger = trigger;
    }

    public Trigger getTrigger()
    {
        return mTrigger;
    }

    @Override
    public String toString()
    {
        // Shows only the three fields that take part in equality.
        return "[Playback descriptior: uuid=" + mUuid + " language=" + mLanguage + " mode=" + mPlaybackMode + "]";
    }
}
