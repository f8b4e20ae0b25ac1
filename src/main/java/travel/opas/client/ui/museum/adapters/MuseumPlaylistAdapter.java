/*
 * Renders the rows of a paged museum playlist, each row showing a title, an icon, and either a
 * now-playing marker or a story-audio duration. getView first lets the base adapter return its
 * loading row. Otherwise it reuses or inflates an item row, resolves the item's JSON to an MTG
 * object through the canister's model, and fills the row using the museum's language. The
 * now-playing descriptor is held in a field, set at construction and replaced by
 * setNowPlayingDescriptor, and it decides which row gets the marker.
 */
package travel.opas.client.ui.museum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.ui.base.widget.IconyTextView;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.util.HtmlHelper;

public class MuseumPlaylistAdapter extends AListDataRootCanisterAdapter<ListDataRootCanister> {

    private PlaybackDescriptor mNowPlayingDescriptor;

    public MuseumPlaylistAdapter(final Context context, final IPager pager, final IErrorStrategy errorStrategy, final PlaybackDescriptor nowPlayingDescriptor) {
        // The loading layout passed here is what super.getView returns in place of an item row.
        super(context, 1, pager, R.layout.list_item_loading, false, errorStrategy);
        mNowPlayingDescriptor = nowPlayingDescriptor;
    }

    public void setNowPlayingDescriptor(final PlaybackDescriptor nowPlayingDescriptor) {
        mNowPlayingDescriptor = nowPlayingDescriptor;
        // Redraws the visible rows, so the marker moves to the row that matches the new
        // descriptor, or disappears when the descriptor is null.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A non-null result means this position is the base adapter's loading row, which is
        // returned unchanged.
        final View loadingView = super.getView(position, convertView, parent);
        if (loadingView != null) {
            return loadingView;
        }
        View view = convertView;
        ViewHolder holder = null;
        // A recycled view is reused only when it carries a ViewHolder tag. A recycled loading row
        // has no such tag, so a fresh item row is inflated instead.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.list_item_playlist_exhibit, parent, false);
            holder.icon = (NetworkImageView) view.findViewById(android.R.id.icon);
            holder.icon.setErrorStrategy(getImageErrorStrategy());
            holder.navStoryIcon = (IconyTextView) view.findViewById(R.id.navStoryImageView2);
            holder.title = (TextView) view.findViewById(android.R.id.title);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.nowPlayingIcon = view.findViewById(R.id.nowPlayingImageView);
            view.setTag(holder);
        }
        // The row's JSON element is turned into an MTG object through the canister's model,
        // ensured to be the 1.2 model.
        final Model1_2 model = Models.ensureModel(getAdapterData().getData().getModel(), Model1_2.class);
        final IMTGObject mtgObject = model.getMTGObject(getItemAs(JsonElement.class, position));
        // The cast requires the adapter data to be a MuseumExhibitsCanister. The language it
        // returns selects both the displayed content and the now-playing match.
        final String language = ((MuseumCanisterFragment.MuseumExhibitsCanister) getAdapterData()).getMuseumLanguage();
        final IContent content = mtgObject.getContent(language);
        String imageUuid = null;
        // With no content in this language, the title, duration and marker views keep what an
        // earlier binding set. Only the image path is updated below.
        if (content != null) {
            final ILocation location = mtgObject.getLocation();
            // An exhibit with a location gets a numbered title from the format string. Collections
            // and the museum itself are labelled as the introduction, and anything else shows its
            // plain title.
            if (mtgObject.isExhibit() && location != null) {
                holder.title.setText(HtmlHelper.fromHtmlOrOriginal(mContext.getString(R.string.museum_exhibit_title_format_string, location.getNumber(), content.getTitle())));
            } else {
                if (mtgObject.isCollection() || mtgObject.isMuseum()) {
                    holder.title.setText(R.string.introduction);
                } else {
                    holder.title.setText(content.getTitle());
                }
            }
            // Only exhibits, collections and the museum supply an image UUID. Story-navigation
            // items swap in the nav icon, and other types leave both icons' visibility as it was.
            if (mtgObject.isExhibit() || mtgObject.isCollection() || mtgObject.isMuseum()) {
                final IMedia image = content.getFirstImage();
                if (image != null) {
                    imageUuid = image.getUuid();
                }
                holder.icon.setVisibility(View.VISIBLE);
                holder.navStoryIcon.setVisibility(View.INVISIBLE);
            } else if (mtgObject.isStoryNavigation()) {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.navStoryIcon.setVisibility(View.VISIBLE);
            }
            final boolean isNowPlaying = isObjectNowPlaying(mtgObject.getUuid(), language);
            // The playing row hides its duration and shows the marker. The hidden text is reset to
            // "0:00".
            if (isNowPlaying) {
                holder.nowPlayingIcon.setVisibility(View.VISIBLE);
                holder.duration.setVisibility(View.INVISIBLE);
                holder.duration.setText(String.format("%d:%02d", 0, 0));
            } else {
                holder.nowPlayingIcon.setVisibility(View.INVISIBLE);
                final int duration = getAudioDuration(mtgObject, language);
                if (duration > 0) {
                    // Splits the value into minutes and zero-padded seconds, so 185 gives "3:05".
                    holder.duration.setText(String.format("%d:%02d", duration / 60, duration % 60));
                    holder.duration.setVisibility(View.VISIBLE);
                } else {
                    holder.duration.setVisibility(View.INVISIBLE);
                }
            }
        }
        final IContentProvider contentProvider = mtgObject.getContentProvider();
        // The path is null unless both an image UUID and a content provider exist. setImagePath is
        // still called, so a recycled row's previous image is replaced.
        final NetworkImagePath path = (contentProvider != null && imageUuid != null) ? new NetworkImagePath(imageUuid, contentProvider.getUuid()) : null;
        holder.icon.setImagePath(path, getImagePolicy(imageUuid));

        return view;
    }

    private boolean isObjectNowPlaying(final String uuid, final String language) {
        // Both UUID and language must match, so the same object open in another language is not
        // marked.
        return mNowPlayingDescriptor != null && mNowPlayingDescriptor.mUuid.equals(uuid) && mNowPlayingDescriptor.mLanguage.equals(language);
    }

    /**
     * Returns the duration of the first audio flagged as a story. It returns 0 when there is no
     * content, no audio list or no story audio, and 0 hides the duration view.
     */
    private static int getAudioDuration(final IMTGObject mtgObject, final String language) {
        final IContent content = mtgObject.getContent(language);
        if (content != null) {
            final List<IMedia> audios = content.getAudio();
            if (audios != null) {
                for (final IMedia audio : audios) {
                    if (audio.isStory()) {
                        return audio.getDuration();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Caches a row's child views in the view's tag, so binding a recycled row skips the
     * findViewById lookups.
     */
    private final static class ViewHolder {
        NetworkImageView icon;
        IconyTextView navStoryIcon;
        TextView title;
        TextView duration;
        View nowPlayingIcon;
    }
}
