/*
 * Builds and reads the content URIs of user story records. Every URI starts from the bookmarks'
 * builder with this model's scheme. The extract methods read fixed path segment indices, counted
 * from story or publisher at index 0.
 */
package org.tellevik.framework.model.userstory;

import android.net.Uri;

import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;

/**
 * The URIs of ModelUserStory.sUserStoryModelMatcher: story/{uuid}[/image|audio[/{uuid}]] and
 * publisher[/{uuid}].
 */
public class UrisModelUserStory extends UrisModel {

    /**
     * The same authority as the other records kept on the device (the bookmarks'), under the
     * user story model's scheme.
     */
    private static Uri.Builder getBuilder() {
        // The scheme is read from the registered ModelUserStory on each call.
        ModelUserStory model = Models.mInstance.getModel(ModelUserStory.class);
        return UrisModelBookmark.getBuilder().scheme(model.getScheme());
    }

    public static Uri getUserStoriesUri() {
        return getBuilder().appendEncodedPath("story").build();
    }

    public static Uri getUserStoryUri(String storyUuid) {
        // For example, uuid "abc" gives path story/abc, which the matcher maps to 4. The uuid is
        // appended already encoded, so it is not escaped.
        return getBuilder().appendEncodedPath("story").appendEncodedPath(storyUuid).build();
    }

    public static Uri getUserStoryImageUri(String storyUuid) {
        // For example, story/abc/image (code 2). With an image uuid "x" it becomes
        // story/abc/image/x (code 5).
        return getUserStoryUri(storyUuid).buildUpon().appendEncodedPath("image").build();
    }

    public static Uri getUserStoryImageUri(String storyUuid, String imageUuid) {
        return getUserStoryImageUri(storyUuid).buildUpon().appendEncodedPath(imageUuid).build();
    }

    public static Uri getUserStoryAudioUri(String storyUuid) {
        return getUserStoryUri(storyUuid).buildUpon().appendEncodedPath("audio").build();
    }

    public static Uri getUserStoryAudioUri(String storyUuid, String audioUuid) {
        return getUserStoryAudioUri(storyUuid).buildUpon().appendEncodedPath(audioUuid).build();
    }

    public static Uri getUserPublishersUri() {
        return getBuilder().appendEncodedPath("publisher").build();
    }

    public static Uri getUserPublisherUri(String publisherUuid) {
        return getBuilder().appendEncodedPath("publisher").appendEncodedPath(publisherUuid).build();
    }

    public static String extractUserStoryUUID(Uri uri) {
        // For example, "abc" from story/abc/audio/x. The stories URI has only one segment, so this
        // call throws IndexOutOfBoundsException on it.
        return uri.getPathSegments().get(1);
    }

    public static String extractUserPublisherUUID(Uri uri) {
        // For example, "p1" from publisher/p1.
        return uri.getPathSegments().get(1);
    }

    public static String extractImageUUID(Uri uri) {
        // Only the code 5 and 6 URIs have a fourth segment. The segment at index 2 is not checked,
        // so an audio URI also yields its uuid here.
        return uri.getPathSegments().get(3);
    }

    public static String extractAudioUUID(Uri uri) {
        return uri.getPathSegments().get(3);
    }
}
