/*
 * Shows a city's details: title, HTML description, lead image with an image count, and a
 * directions action, inside a header that collapses as the content scrolls. The host activity must
 * implement ICityActivity and supplies the city data. The fragment subscribes in onActivityCreated
 * and unsubscribes in onDestroyView. Each update is parsed into an IMTGObject that either fills
 * the views or selects an error screen. Views are looked up in onCreateView and the scroll and
 * toolbar behaviours are attached in onViewCreated. As the scroller moves, onDependentViewChanged
 * moves the image with parallax, fades its foreground and the toolbar background, and shows the
 * toolbar title when the scroller is fully expanded.
 */
package travel.opas.client.ui.city;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;

import java.util.Locale;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.behavior.SimpleBehaviour;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.base.widget.network_image.UriImagePath;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.outdoor.behaviour.VisibilityController;
import travel.opas.client.ui.ta.ICityActivity;
import travel.opas.client.ui.ta.details.DetailsBehaviour;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.IMTGObjectUtils;

public class CityFragment extends ProgressFragment implements ABehaviour.IDrawerBehaviourCallback<ABehaviour>, View.OnLayoutChangeListener, VisibilityController.VisibilityChangeListener, MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {

    private static final String LOG_TAG = CityFragment.class.getSimpleName();

    /**
     * Set after the first successful display, so the open statistic is sent once per fragment
     * instance.
     */
    private boolean mWasOpen;
    /**
     * Theme action bar height in pixels, used as the toolbar height in the header scroll math; it
     * is 0 if the theme does not define the attribute.
     */
    private int mActionBarSize;
    private AudioController mAudioController;
    protected AErrorStrategy mImageLoadErrorStrategy;

    private SimpleBehaviour mToolbarBehavior;
    private DetailsBehaviour mScrollBehaviour;
    private VisibilityController<View> mIconForegroundController;
    private VisibilityController<TextView> mTitleController;
    private CoordinatorLayout mCoordinator;

    private NestedScrollView mScrollView;
    private View mContentView;
    private NetworkImageView mIcon;
    private View mIconContainer;
    private View mTopGradient;
    private View mBottomGradient;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mImageCount;
    private View mImageIndicatorContainer;
    private View mDetailsToolbarShadow;
    private Toolbar mToolbar;

    /**
     * Host activity, cast in onAttach; it owns the city data canister and answers the restart and
     * launch-mode calls.
     */
    private ICityActivity mCityActivity;
    /**
     * A listener, which is waiting for city details fetching completed
     */
    private SimpleCanisterListener mCityCanisterListener = new SimpleCanisterListener( false ) {
        // A running load hides the content; the end of loading does not show it again, only a data
        // update or an error does.
        @Override
        public void onCanisterLoading( ICanister canister, boolean running, Bundle canisterHints ) {
            super.onCanisterLoading(canister, running, canisterHints);
            if(running) {
                setContentShown(false);
            }
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long changeId, final Bundle hints) {
            super.onCanisterUpdated(canister, changeId, hints);
            DataRootCanister dataRootCanister = (DataRootCanister) canister;
            // Data is checked before errors, so a canister that holds both shows the data.
            if ( dataRootCanister.hasData() ) {
                IDataRoot rawData = dataRootCanister.getData();
                // If the data root is null even though hasData is true, the screen stays as it
                // was.
                if(rawData != null) {
                    IMTGObject city = Models.ensureModel( rawData.getModel(), Model1_2.class).getMTGObject(rawData.getData(JsonElement.class));
                    // A city without any content is treated as not found, because every view here
                    // is filled from its first content.
                    if ( city.getFirstContent() != null ) {
                        onCityUpdated( city );
                        setContentShown(true);
                        // onOpen runs after the content is shown, and it records only the first
                        // open.
                        onOpen(city);
                    } else {
                        onContentLoadingErrorNotFound();
                    }
                }

            } else if (dataRootCanister.hasError()) {
                // A load error replaces the content with an error screen chosen from that error.
                onContentLoadingError(dataRootCanister.getError());
            }
        }
    };

    /**
     * Factory method
     *
     * @return instance of CityFragment
     */
    public static CityFragment getInstance() {
        return new CityFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement ICityActivity.
        mCityActivity = (ICityActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here, after onAttach has set the host, and removed again in onDestroyView.
        addCanisterListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_city, container, false);
        mCoordinator = (CoordinatorLayout) mContentView.findViewById(R.id.coordinator);
        mScrollView = (NestedScrollView) mContentView.findViewById(R.id.scroller);
        mIcon = (NetworkImageView) mContentView.findViewById(android.R.id.icon);
        mTitle = (TextView) mContentView.findViewById(R.id.titleText);
        mDescription = (TextView) mContentView.findViewById(R.id.descriptionText);
        mIconContainer = mContentView.findViewById(R.id.iconContainer);
        mTopGradient = mContentView.findViewById(R.id.iconTopGradient);
        mBottomGradient = mContentView.findViewById(R.id.gradientShadow);
        mImageCount = (TextView) mContentView.findViewById(R.id.imageCount);
        mImageIndicatorContainer = mContentView.findViewById(R.id.imageIndicatorContainer);

        // Created for each view and destroyed in onDestroyView together with the other view-bound
        // objects.
        mImageLoadErrorStrategy = new NetworkImageErrorStrategy( getContext() );

        final VisibilityController<View> iconShadowController = new VisibilityController<>(mContentView.findViewById(R.id.iconShadow));
        final VisibilityController<TextView> detailsTitleShadowController = new VisibilityController<>((TextView) mContentView.findViewById(R.id.detailsTitleShadow));

        // Both shadow views start hidden without animation and are not referenced after this
        // method.
        detailsTitleShadowController.show(false, false);
        iconShadowController.show(false, false);

        // The foreground overlay starts hidden; this fragment listens to its state changes to set
        // the toolbar background opacity.
        mIconForegroundController = new VisibilityController<>(mContentView.findViewById(R.id.iconForeground), 0.0f, 1f, VisibilityController.State.HIDDEN);
        mIconForegroundController.addVisibilityChangeListener(this);

        // A layout change of the description can move the title, so each one recomputes the
        // scroller's expanded top.
        mDescription.addOnLayoutChangeListener(this);

        // Resolves the theme's action bar size; the TypedArray must be recycled once it has been
        // read.
        TypedArray a = container.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        mActionBarSize = (int) a.getDimension(0, 0f);
        a.recycle();

        mToolbar = (Toolbar) mContentView.findViewById(R.id.toolbar);
        // The toolbar gets its own colour drawable that starts fully transparent;
        // onVisibilityChangeListener later switches its alpha between 0 and 255.
        mToolbar.setBackground(new ColorDrawable(mContentView.getResources().getColor(R.color.bright_blue)));
        mToolbar.getBackground().setAlpha(0);

        // The toolbar title starts hidden and is shown only when the scroller reaches its expanded
        // top.
        mTitleController = new VisibilityController<>((TextView) mToolbar.findViewById(R.id.detailsTitle), 0.0f, 1f, VisibilityController.State.HIDDEN);
        mTitleController.hide(false, false);

        mDetailsToolbarShadow = mContentView.findViewById(R.id.detailsToolbarShadow);
        Drawable drawable = mToolbar.getOverflowIcon();
        if ( drawable != null ) {
            // Tint the overflow icon white
            Drawable icon = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(icon.mutate(), getResources().getColor(android.R.color.white));
            mToolbar.setOverflowIcon(icon);
        }

        final View closeBtn = mContentView.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StatisticHelper.onNavigation(getActivity(), "Up");

                // When the activity was not opened from inside the app, the main screen is started
                // in a new task first, so closing the city still leaves the user in the app.
                if (!mCityActivity.isInternalLaunch()) {
                    startActivity( new Intent(getActivity(), MainActivity.class )
                            .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
                    );
                }

                getActivity().finish();
            }
        });

        // The progress base class builds the outer view; mContentView is handed to it later, in
        // onViewCreated, through setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scroll behaviour starts half expanded without animation; its half-expanded top is
        // the reference point for the header math in onDependentViewChanged.
        mScrollBehaviour = new DetailsBehaviour("tag", 0 );
        mScrollBehaviour.attach( mScrollView );
        mScrollBehaviour.halfExpand( mCoordinator, mScrollView, false);

        mToolbarBehavior = new SimpleBehaviour();
        mToolbarBehavior.attach(mContentView.findViewById(R.id.toolbar_container));
        // Registering makes this fragment the toolbar behaviour's callback, so layoutDependsOn and
        // onDependentViewChanged are called on it.
        mToolbarBehavior.registerBehaviourListener(this);

        setContentView(mContentView);
    }

    @Override
    public boolean layoutDependsOn(View child) {
        // Only the scroller drives the toolbar behaviour; any other child is ignored.
        return child.getId() == R.id.scroller;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The expanded top is the action bar height minus the title's bottom edge; for example, 56
        // − 300 gives −244. The layout arguments themselves are ignored.
        mScrollBehaviour.setExpandedTop( v, mActionBarSize - mTitle.getBottom() );
    }

    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, ABehaviour behaviour, View target) {

        int top = target.getTop();
        int expandedTop = mScrollBehaviour.getExpandedTop();

        // translation is how far the scroller has been pulled above its half-expanded top; zero or
        // a negative value means it is at or below that point.
        int translation = mScrollBehaviour.getHalfExpandedTop() - top;

        if ( translation > 0 ) {

            // Example with an image height of 600 and an action bar of 56: the foreground fades in
            // once translation passes 488 (600 − 2·56) and fades out below it, with a duration
            // argument of 1000.
            if (translation > mIcon.getHeight() - mActionBarSize * 2)
                mIconForegroundController.show(false, true, 1000);
            else
                mIconForegroundController.hide(false, true, 1000);


            // Past 544 (600 − 56) the container takes the excess; for example, a translation of
            // 600 moves the container by 56, and translation is clamped to 544 so the image stops
            // at 272.
            if (translation > mIcon.getHeight() - mActionBarSize) {
                mIconContainer.setTranslationY( translation - mIcon.getHeight() + mActionBarSize );
                translation = mIcon.getHeight() - mActionBarSize;

                // Make the toolbar background opaque right away if the foreground is still appearing
                if( mIconForegroundController.getState() == VisibilityController.State.SHOWING )
                    onVisibilityChangeListener(mIconForegroundController.getView(), VisibilityController.State.SHOWN);

                // We have precalculated translation of the container + translation of the image ( half of 'translation' value )
            } else {
                mIconContainer.setTranslationY( 0 );
            }

            // The image and both gradients move by half the translation, for example 100 for 200,
            // which makes them scroll slower than the content.
            mIcon.setTranslationY( translation / 2  );
            mTopGradient.setTranslationY( translation / 2 );
            mBottomGradient.setTranslationY( translation / 2 );

        } else {
            // At or below the half-expanded top, every header part returns to rest and the
            // foreground hides.
            mIcon.setTranslationY( 0 );
            mTopGradient.setTranslationY( 0 );
            mBottomGradient.setTranslationY( 0 );
            mIconContainer.setTranslationY( 0 );
            mIconForegroundController.hide(false, true);
        }

        // The title and toolbar shadow appear only when the scroller is exactly at its expanded
        // top; any other position hides them.
        if (top == expandedTop) {
            mTitleController.show(false, true);
            mDetailsToolbarShadow.setVisibility( View.VISIBLE );
        } else {
            mTitleController.hide(false, true);
            mDetailsToolbarShadow.setVisibility( View.GONE );
        }

    }

    @Override
    public void onVisibilityChangeListener(View target, VisibilityController.State state) {
        // Only the icon foreground affects the toolbar. Its background is opaque only in state
        // SHOWN, so it stays transparent while the foreground is still fading in.
        if( target.getId() == R.id.iconForeground ) {
            Drawable bgDrawable = mToolbar.getBackground();

            switch ( state ) {
                case HIDDEN:
                case HIDING:
                case SHOWING:
                    bgDrawable.setAlpha(0);
                    break;
                case SHOWN:
                    bgDrawable.setAlpha(255);
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Refresh reloads by restarting the host activity rather than fetching again inside this
        // fragment.
        mCityActivity.restartActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onActivityCreated, onCreateView and onViewCreated, so
        // the host and the widgets stop calling back into a destroyed view.
        removeCanisterListener();
        mImageLoadErrorStrategy.destroy();
        mToolbarBehavior.unregisterBehaviourListener(this);
        mDescription.removeOnLayoutChangeListener(this);
        mIconForegroundController.removeVisibilityChangeListener(this);
        if(mAudioController != null) {
            mAudioController.destroy();
            mAudioController = null;
        }
    }

    /**
     * Add listener for receiving data
     */
    private void addCanisterListeners() {
        mCityActivity.addCityCanisterListener(mCityCanisterListener);
    }

    /**
     * Remove content listener
     */
    private void removeCanisterListener() {
        mCityActivity.removeCityCanisterListener(mCityCanisterListener);
    }



    /**
     * Handles the occurred error while data downloading
     * @param e object with error info
     */
    private void onContentLoadingError(MTGObjectExError e) {
        // Hides the empty state and puts an error fragment, chosen from the error, into the child
        // fragment manager. It then shows the content area so the error becomes visible.
        setContentEmpty(false, true);
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(
                MTGObjectErrorFragment.mtgObjectErrorToUIMode(e)));
        setContentShown(true);
    }


    /**
     * Used when the city has no content; it takes the same steps as onContentLoadingError but with
     * a fixed error mode instead of one derived from an error object.
     */
    private void onContentLoadingErrorNotFound() {
        setContentEmpty(false, true);
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(3));
        setContentShown(true);
    }


    /**
     * Updates UI with loaded city data
     *
     * @param city object with the city representation
     */
    private void onCityUpdated( final IMTGObject city ) {

        final IContent content = city.getFirstContent();

        // The title is set both in the header and in the toolbar title that appears at full
        // expansion.
        mTitle.setText(content.getTitle());
        mTitleController.getView().setText(content.getTitle());

        String descriptionRaw = content.getDescription();
        // The description is rendered as HTML where possible and otherwise shown as given; web
        // URLs in it become clickable.
        mDescription.setText( HtmlHelper.fromHtmlOrOriginal(descriptionRaw) );
        HtmlHelper.linkify(mDescription, Linkify.WEB_URLS);

        IMedia imageRaw = content.getFirstImage();

        // Both the UUID and the URI come from the first image; they are null together when the
        // content has no image.
        String imageId = imageRaw != null ? imageRaw.getUuid() : null;
        Uri imageUri = imageRaw != null ? Uri.parse(imageRaw.getUri()) : null;
        if(imageUri != null) {
            mIcon.setImagePath(new UriImagePath(imageUri, imageId), 0);

            mBottomGradient.setVisibility(View.VISIBLE);
            mTopGradient.setVisibility(View.VISIBLE);
            mImageIndicatorContainer.setVisibility(View.VISIBLE);
        } else {
            // Without an image the path is cleared, and the gradients and image indicator become
            // INVISIBLE, which keeps their layout space.
            mIcon.setImagePath(null, 0);

            mBottomGradient.setVisibility(View.INVISIBLE);
            mTopGradient.setVisibility(View.INVISIBLE);
            mImageIndicatorContainer.setVisibility(View.INVISIBLE);
        }

        // Locale.US keeps the count in ASCII digits whatever the device locale.
        String imageCount = String.format(Locale.US, "%d", content.getImages().size());
        mImageCount.setText( imageCount );


        // The viewer opens at image 0 only when the first image has a UUID; each tap also records
        // an "Images" open statistic.
        if(imageId != null) {
            mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticHelper.onOpen(getContext(), city.getType(), content.getTitle(), city.getUuid(), content.getLanguage(), null, "Images", content.isDownloaded(), false);
                    startActivity(ImageViewerActivity.getLaunchIntentWithUris(getActivity(), IMTGObjectUtils.getCityImages(content), 0));
                }
            });
        }


        updateOptionsMenu(city);

    }

    private void updateOptionsMenu(IMTGObject city) {
        Menu menu = mToolbar.getMenu();
        // Clearing first keeps repeated city updates from adding the directions item twice.
        menu.clear();

        final ILocation location = city.getLocation();

        // Directions are offered only when the city has a non-empty location.
        if (!LocationUtils.isEmpty(location)) {
            menu.add(Menu.NONE, R.id.actionDirections, Menu.CATEGORY_SECONDARY, R.string.action_directions)
                    .setIcon(R.drawable.ic_directions_white)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            DirectionsUtils.showDirections(getContext(), location);
                            return true;
                        }
                    })
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

    }

    /**
     * Report about open events
     *
     * @param city object with the city representation
     */
    private void onOpen(IMTGObject city) {

        // Only the first call reports the open; later updates of the same city only set the flag
        // again.
        if (!mWasOpen) {

            IContent content = city.getFirstContent();

            StatisticHelper.onOpen(getActivity(), city.getType(), content.getTitle(), city.getUuid(), content.getLanguage(), null, "Full", content.isDownloaded(), false);
        }

        mWasOpen = true;
    }

}
