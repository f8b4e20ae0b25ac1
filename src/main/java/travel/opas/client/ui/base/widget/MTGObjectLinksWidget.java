/*
 * Shows a titled row of link cards, one for each content object or object reference that has
 * content in the requested language, and hides itself when no card can be shown. addLinks and
 * addReferences each clear the container and inflate one card per item. Each card is filled
 * through the matching fillOneLinkView overload, and only cards that fill successfully are added.
 * A card shows a title, a category label and, if present, the first image; a click opens a museum,
 * tour or quest screen. The child views are found in onFinishInflate, so every setter and add
 * method needs inflation to have finished first.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.tellevik.core2.base.AModel;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMTGObjectReferenceContent;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

public class MTGObjectLinksWidget extends RelativeLayout {

    private static final String LOG_TAG = MTGObjectLinksWidget.class.getSimpleName();

    /**
     * Found in onFinishInflate; they stay null until then, so the margin setters and add methods
     * throw if called earlier.
     */
    private TextView mTitle;
    private LinearLayout mLinksContainer;
    private View mDivider;

    /**
     * Handed to each card's NetworkImageView while the card is filled, so it must be set before
     * addLinks or addReferences to reach those cards; cards already built keep the value they got.
     * Stays null if never set.
     */
    private IErrorStrategy mImageLoadErrorStrategy;

    public MTGObjectLinksWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.links_title);
        mLinksContainer = findViewById(R.id.links_container);
        mDivider = findViewById(R.id.divider);
    }

    public void setDividerMargin(int leftMargin, int rightMargin) {
        // LayoutParams here is RelativeLayout.LayoutParams, so the cast holds only while the
        // divider is a direct child of this layout; margins are pixel values, and setLayoutParams
        // applies them with a new layout pass.
        LayoutParams lp = (LayoutParams) mDivider.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.rightMargin = rightMargin;
        mDivider.setLayoutParams(lp);
    }

    public void setTitleMargin(int leftMargin, int rightMargin) {
        LayoutParams lp = (LayoutParams) mTitle.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.rightMargin = rightMargin;
        mTitle.setLayoutParams(lp);
    }

    public void setScrollViewMargin(int leftMargin, int rightMargin) {
        // Looked up on each call rather than kept in a field; the cast needs the same direct-child
        // relation as the divider and title.
        View v = findViewById(R.id.links_scrollview);
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.rightMargin = rightMargin;
        v.setLayoutParams(lp);
    }

    public void setImageErrorStrategy(IErrorStrategy strategy) {
        mImageLoadErrorStrategy = strategy;
    }

    public void addLinks(List<IMTGObject> mtgObjectList, String language) {
        // A null or empty list only hides the widget: cards from an earlier call stay in the
        // container, just not visible.
        if (mtgObjectList == null || mtgObjectList.isEmpty()) {
            // hide views
            setVisibility(View.GONE);
            return;
        }

        mTitle.setText(R.string.outdoor_tour_parents_title);
        // Clearing first makes each call replace the previous cards instead of appending to them.
        mLinksContainer.removeAllViews();
        boolean linksAdded = fillLinksContainer(mtgObjectList, language);

        // show or hide view
        if (linksAdded) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void addReferences(List<IMTGObjectReference> mtgObjectReferenceList, String language) {
        if (mtgObjectReferenceList == null || mtgObjectReferenceList.isEmpty()) {
            // hide views
            setVisibility(View.GONE);
            return;
        }

        // Same flow as addLinks, with a different title and the reference-based filler.
        mTitle.setText(R.string.also);
        mLinksContainer.removeAllViews();
        boolean linksAdded = fillLinksContainerByReferences(mtgObjectReferenceList, language);

        // show or hide view
        if (linksAdded) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    private boolean fillLinksContainerByReferences(List<IMTGObjectReference> mtgObjectReferenceList, String language) {
        Context context = getContext();
        if (context == null) {
            Log.e(LOG_TAG, "Context is null");
            return false;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean linksAdded = false;
        for (IMTGObjectReference mtgObjectReference : mtgObjectReferenceList) {
            // attachToRoot is false, so the card gets layout params from the container but is
            // added only once filled; cards whose fill fails are dropped.
            ViewGroup cardView = (ViewGroup) layoutInflater.inflate(R.layout.list_item_link_card, mLinksContainer, false);
            if (fillOneLinkView(cardView, mtgObjectReference, language)) {
                // card filled
                linksAdded = true;
                mLinksContainer.addView(cardView);
            }
        }

        return linksAdded;
    }

    /**
     * Returns false, leaving the card unused, only when the reference has no content for the
     * language; any other reference yields true even if no category or image gets set.
     */
    private boolean fillOneLinkView(ViewGroup cardView, final IMTGObjectReference mtgObjectReference, final String language) {
        IMTGObjectReferenceContent mtgObjectContent = mtgObjectReference.getContent(language);
        if (mtgObjectContent == null) {
            Log.e(LOG_TAG, "Reference content not found, uuid=%s language=%s", mtgObjectReference.getUuid(), language);
            return false;
        }
        TextView title = cardView.findViewById(android.R.id.title);
        TextView category = cardView.findViewById(R.id.category);
        title.setText(mtgObjectContent.getTitle());
        // Checked in the order museum, quest, tour; when none matches, the category text keeps
        // whatever the card layout gives it.
        if (mtgObjectReference.isMuseum()) {
            category.setText(R.string.museum);
        } else if (mtgObjectReference.isQuest()) {
            category.setText(R.string.quest);
        } else if (mtgObjectReference.isTour()) {
            category.setText(IMTGObjectUtils.getNameByTourCategory(mtgObjectReference.getCategory()));
        }

        // load image
        final IMedia image = mtgObjectContent.getFirstImage();
        // Without a first image no path is set and the icon keeps its layout default; with one,
        // the path combines the image uuid with the content provider's uuid.
        if (image != null) {
            NetworkImageView networkImageView = cardView.findViewById(android.R.id.icon);
            networkImageView.setErrorStrategy(mImageLoadErrorStrategy);
            NetworkImagePath imagePath = new NetworkImagePath(
                    image.getUuid(),
                    mtgObjectReference.getContentProvider().getUuid()
            );
            networkImageView.setImagePath(imagePath, 0);
        }

        // set click listener
        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) {
                    Log.e(LOG_TAG, "Context is null");
                    return;
                }

                if (mtgObjectReference.isMuseum()) {
                    // Museums open by uuid directly, while tours and quests below open by a
                    // content URI built from the model's scheme, the current authority, the uuid
                    // and the language.
                    context.startActivity(MuseumActivity.getLaunchIntent(context, mtgObjectReference.getUuid(), language, true));
                } else if (mtgObjectReference.isTour()) {
                    AModel model = Models.ensureModelDefault(Model1_2.class);
                    String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                    Intent intent = OutdoorTourActivity.getLaunchIntent(context,
                            UrisModel1_2.getContentUri(model.getScheme(), authority, mtgObjectReference.getUuid(), language).toString());
                    // Only the tour intent carries FLAG_ACTIVITY_NEW_TASK, so only tours are
                    // started as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (mtgObjectReference.isQuest()) {
                    AModel model = Models.ensureModelDefault(Model1_2.class);
                    String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                    context.startActivity(OutdoorQuestActivity.getLaunchIntent(context,
                            UrisModel1_2.getContentUri(model.getScheme(), authority, mtgObjectReference.getUuid(), language).toString()));
                } else {
                    // A reference of any other type only logs and ignores the click.
                    Log.e(LOG_TAG, "Unknown link type " + mtgObjectReference.getType());
                }
            }
        });
        return true;
    }

    /**
     * Counterpart of fillLinksContainerByReferences for full objects; the two loops differ only in
     * the item type.
     */
    private boolean fillLinksContainer(List<IMTGObject> mtgObjectList, String language) {
        Context context = getContext();
        if (context == null) {
            Log.e(LOG_TAG, "Context is null");
            return false;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean linksAdded = false;
        for (IMTGObject mtgObject : mtgObjectList) {
            ViewGroup cardView = (ViewGroup) layoutInflater.inflate(R.layout.list_item_link_card, mLinksContainer, false);
            if (fillOneLinkView(cardView, mtgObject, language)) {
                // card filled
                linksAdded = true;
                mLinksContainer.addView(cardView);
            }
        }

        return linksAdded;
    }

    /**
     * Mirrors the reference overload step by step but reads IContent from the object itself; a
     * change to either overload usually needs the same change in the other.
     */
    private boolean fillOneLinkView(ViewGroup cardView, final IMTGObject mtgObject, final String language) {
        IContent mtgObjectContent = mtgObject.getContent(language);
        if (mtgObjectContent == null) {
            Log.e(LOG_TAG, "Reference content not found, uuid=%s language=%s", mtgObject.getUuid(), language);
            return false;
        }
        TextView title = cardView.findViewById(android.R.id.title);
        TextView category = cardView.findViewById(R.id.category);
        title.setText(mtgObjectContent.getTitle());
        if (mtgObject.isMuseum()) {
            category.setText(R.string.museum);
        } else if (mtgObject.isQuest()) {
            category.setText(R.string.quest);
        } else if (mtgObject.isTour()) {
            category.setText(IMTGObjectUtils.getNameByTourCategory(mtgObject.getCategory()));
        }

        // load image
        final IMedia image = mtgObjectContent.getFirstImage();
        if (image != null) {
            NetworkImageView networkImageView = cardView.findViewById(android.R.id.icon);
            networkImageView.setErrorStrategy(mImageLoadErrorStrategy);
            NetworkImagePath imagePath = new NetworkImagePath(
                    image.getUuid(),
                    mtgObject.getContentProvider().getUuid()
            );
            networkImageView.setImagePath(imagePath, 0);
        }

        // set click listener
        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) {
                    Log.e(LOG_TAG, "Context is null");
                    return;
                }

                if (mtgObject.isMuseum()) {
                    context.startActivity(MuseumActivity.getLaunchIntent(context, mtgObject.getUuid(), language, true));
                } else if (mtgObject.isTour()) {
                    AModel model = Models.ensureModelDefault(Model1_2.class);
                    String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                    Intent intent = OutdoorTourActivity.getLaunchIntent(context,
                            UrisModel1_2.getContentUri(model.getScheme(), authority, mtgObject.getUuid(), language).toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (mtgObject.isQuest()) {
                    AModel model = Models.ensureModelDefault(Model1_2.class);
                    String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                    context.startActivity(OutdoorQuestActivity.getLaunchIntent(context,
                            UrisModel1_2.getContentUri(model.getScheme(), authority, mtgObject.getUuid(), language).toString()));
                } else {
                    Log.e(LOG_TAG, "Unknown link type " + mtgObject.getType());
                }
            }
        });
        return true;
    }
}
