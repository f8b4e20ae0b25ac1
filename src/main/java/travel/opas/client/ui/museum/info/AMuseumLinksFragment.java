/*
 * Base for museum info screens that show a strip of cards linking to other content: museums, tours
 * and quests. The layout from onCreateView provides the widget, and a subclass then passes
 * references to initReferencesViews. That method clears the container, inflates one card per
 * reference, fills in its title, type label, cover image and click handler, and reveals the
 * widget. A click opens MuseumActivity for a museum, or an outdoor tour or quest screen through a
 * content URI. mLanguage is used both while filling cards and on click, and it is never assigned
 * here, so a subclass must set it before calling initReferencesViews.
 */
package travel.opas.client.ui.museum.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.tellevik.core2.base.AModel;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMTGObjectReferenceContent;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

public abstract class AMuseumLinksFragment extends AMuseumFragment
{

    private static final String LOG_TAG = AMuseumLinksFragment.class.getSimpleName();

    /**
     * This language code selects each reference's content and is passed on to every screen opened
     * from a card; subclasses assign it.
     */
    protected String mLanguage;
    protected List<IMTGObjectReference> mLinks;
    private ViewGroup mLinksView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_museum_info_links, container, false);
        // If the layout lacks this id, the field stays null and initReferencesViews only logs an
        // error.
        mLinksView = (ViewGroup) v.findViewById(R.id.anotherContentWidget);
        return v;
    }

    /**
     * Call this only after onCreateView has run; before that mLinksView is null and nothing is
     * shown. Calling it again replaces the cards, because the container is emptied first.
     */
    protected void initReferencesViews(List<IMTGObjectReference> references)
    {
        if (mLinksView != null)
        {
            View titleView = mLinksView.findViewById(R.id.anotherContentWidget_title);
            LinearLayout container = (LinearLayout) mLinksView.findViewById(R.id.anotherContentWidget_container);
            container.removeAllViews();
            titleView.setVisibility(View.VISIBLE);
            fillLinksContainer(references, container);
            mLinksView.setVisibility(View.VISIBLE);
        }
        else
        {
            Log.e(LOG_TAG, "Links widget not found");
        }
    }

    private void fillLinksContainer(List<IMTGObjectReference> references, LinearLayout container)
    {
        Context context = getActivity();

        if (context != null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (IMTGObjectReference ref : references)
            {
                ViewGroup anotherContentCardView = (ViewGroup) layoutInflater.inflate(R.layout.list_item_link_card, container, false);
                // The first and last cards lose their outer margin
                if (ref == references.get(0))
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) anotherContentCardView.getLayoutParams();
                    params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
                }
                else if (ref == references.get(references.size() - 1))
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) anotherContentCardView.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, 0, params.bottomMargin);
                }
                // A card is added even when fillOneLinkView finds no content for mLanguage, but
                // then it has no title, image or click handler.
                fillOneLinkView(anotherContentCardView, ref);
                container.addView(anotherContentCardView);
            }
        }
        else
        {
            Log.e(LOG_TAG, "Context is null");
        }
    }

    private void fillOneLinkView(ViewGroup anotherContentCardView, IMTGObjectReference ref)
    {
        // Content is looked up per language; a reference with nothing in mLanguage only gets a log
        // entry.
        IMTGObjectReferenceContent content = ref.getContent(mLanguage);
        if (content != null)
        {
            TextView title = (TextView) anotherContentCardView.findViewById(android.R.id.title);
            TextView linkType = (TextView) anotherContentCardView.findViewById(R.id.category);
            title.setText(content.getTitle());
            // Museum is checked first, then quest, then tour; a reference that is none of these
            // keeps the label text from the layout.
            if (ref.isMuseum())
            {
                linkType.setText(R.string.museum);
            }
            else if (ref.isQuest())
            {
                linkType.setText(R.string.quest);
            }
            else if (ref.isTour())
            {
                linkType.setText(IMTGObjectUtils.getNameByTourCategory(ref.getCategory()));
            }

            IMedia image = content.getFirstImage();
            if (image != null)
            {
                NetworkImageView cover = (NetworkImageView) anotherContentCardView.findViewById(android.R.id.icon);
                // The image is addressed by its own uuid together with the uuid of the reference's
                // content provider.
                cover.setImagePath(new NetworkImagePath(image.getUuid(), ref.getContentProvider().getUuid()),2L);
            }
            // The click handler reads the reference back from the view tag rather than from the
            // captured variable.
            anotherContentCardView.setTag(ref);
            anotherContentCardView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The fragment can be detached by the time of the click, and then there is no
                    // activity to launch from.
                    FragmentActivity context = getActivity();
                    if (context != null)
                    {
                        IMTGObjectReference ref = (IMTGObjectReference) v.getTag();

                        if (ref.isMuseum())
                        {
                            Intent intent = MuseumActivity.getLaunchIntent(context, ref.getUuid(), mLanguage, true);
                            startActivity(intent);
                        }
                        else if (ref.isTour())
                        {
                            // Tours and quests open through a content URI built from the default
                            // Model1_2 scheme, the current request authority, the reference uuid
                            // and mLanguage, and passed on as a string.
                            AModel model = Models.ensureModelDefault(Model1_2.class);
                            String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                            Intent intent = OutdoorTourActivity.getLaunchIntent(context,
                                    UrisModel1_2.getContentUri(model.getScheme(), authority, ref.getUuid(), mLanguage).toString());
                            startActivity(intent);
                        }
                        else if (ref.isQuest())
                        {
                            AModel model = Models.ensureModelDefault(Model1_2.class);
                            String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                            Intent intent = OutdoorQuestActivity.getLaunchIntent(context,
                                    UrisModel1_2.getContentUri(model.getScheme(), authority, ref.getUuid(), mLanguage).toString());
                            startActivity(intent);
                        }
                        else
                        {
                            Log.e(LOG_TAG, "Unknown link type " + ref.getType());
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Context is null");
                    }
                }
            });
        }
        else
        {
            Log.e(LOG_TAG, "Reference content not found, uuid=%s language=%s", ref.getUuid(), mLanguage);
        }

    }
}
