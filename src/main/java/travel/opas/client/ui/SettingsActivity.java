/*
 * Hosts the settings screen: one UI feature showing SettingsFragment in a toolbar layout, an
 * ad-free canister fragment, and a SignInHandlerFragment added without a view. Through
 * IMainActivity.ISettings, children register sign-in listeners, read sign-in state and start
 * sign-in or sign-out. Each of these looks up the handler by its fragment tag and logs a warning
 * when it is absent. Ad-free listeners go through the base class's canister lookup. Google
 * Analytics is told of activity start and stop, and a screen view is sent on each start.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.settings.SettingsFragment;
import travel.opas.client.ui.settings.SignInHandlerFragment;
import travel.opas.client.util.Log;

public class SettingsActivity extends ABaseUiFeatureFragmentActivity implements IMainActivity.ISettings {

    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * Static, so it holds no reference to the activity and reads nothing from it.
     */
    private static class MainFeature extends AUiFeatureOneFragment {
        MainFeature(){
            super( 13, true);
        }

        @Override
        protected String getFragmentTag() {
            return SettingsFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return new SettingsFragment();
        }

        @Override
        public void onActionModeStarted( ActionMode mode ) {
            // no action mode for settings
        }

        @Override
        public void onActionModeFinished( ActionMode mode ) {
            // no action mode for settings
        }
    }


    /**
     * Static and taking a Context, this overloads Activity.getIntent() rather than overriding it;
     * call it as SettingsActivity.getIntent(context).
     */
    public static Intent getIntent(final Context context) {
        return new Intent( context, SettingsActivity.class );
    }

    @Override
    protected UiFeatureManager createUiManager( List<IUiFeature> uiFeatures ) {
        // Uses the activity_toolbar layout, its content container under the toolbar, instead of the
        // default UI manager setup.
        return new UiFeatureManager( this, uiFeatures, R.layout.activity_toolbar, R.id.content_container );
    }

    @Override
    protected void requestUiFeatures( final List<IUiFeature> requestedFeatures ) {
        requestedFeatures.add( new MainFeature() );
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        return new String[]{ "ad_free_canister_fragment" };
    }

    @Override
    protected ICanisterFragment createCanisterFragment( final String tag ) {
        switch( tag ) {
            case "ad_free_canister_fragment":
                return AdFreeCanisterFragment.getInstance();
            default:
                // Any tag other than the ad-free one falls through to the base class
                // implementation.
                return super.createCanisterFragment( tag );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        Log.v( LOG_TAG, "onCreate() called" );
        super.onCreate( savedInstanceState );

        setTitle( R.string.settings );

        // After a configuration change the fragment manager restores the handler, so it is added
        // only when none is found under this tag. This keeps repeated onCreate calls from stacking
        // handlers.
        final SignInHandlerFragment handler = (SignInHandlerFragment) getSupportFragmentManager().findFragmentByTag( SignInHandlerFragment.FRAGMENT_TAG );
        if( handler == null )
            getSupportFragmentManager().beginTransaction().add( new SignInHandlerFragment(), SignInHandlerFragment.FRAGMENT_TAG ).commit();

        setupNavigateUp();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // reportActivityStart here is paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance( this ).reportActivityStart( this );
        StatisticHelper.sendScreenView( this, R.string.ga_screen_settings );
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance( this ).reportActivityStop( this );
    }

    // IMainActivity.ISettings iface
    @Override
    public void addSignInListener( ISignInListener listener ) {
        // Each ISettings method repeats this lookup instead of caching the handler, so every call
        // uses the instance currently attached under the tag.
        final SignInHandlerFragment handler = (SignInHandlerFragment) getSupportFragmentManager().findFragmentByTag( SignInHandlerFragment.FRAGMENT_TAG );
        if( handler != null )
            handler.addSignInListener( listener );
        else
            Log.w( LOG_TAG, "Could not add signIn listener - handler not found" );
    }

    @Override
    public void removeSignInListener( ISignInListener listener ) {
        final SignInHandlerFragment handler = (SignInHandlerFragment) getSupportFragmentManager().findFragmentByTag( SignInHandlerFragment.FRAGMENT_TAG );
        if( handler != null )
            handler.removeSignInListener( listener );
        else
            Log.w( LOG_TAG, "Could not remove signIn listener - handler not found" );
    }

    @Override
    public boolean isSignedIn() {
        final SignInHandlerFragment handler = (SignInHandlerFragment) getSupportFragmentManager().findFragmentByTag( SignInHandlerFragment.FRAGMENT_TAG );
        if( handler != null )
            return handler.isSignedIn();

        Log.w( LOG_TAG, "Could not check signIn status - handler not found" );
        // A missing handler reads as signed out.
        return false;
    }

    @Override
    public void performSignIn() {
        final SignInHandlerFragment handler = (SignInHandlerFragment) getSupportFragmentManager().findFragmentByTag( SignInHandlerFragment.FRAGMENT_TAG );
        if( handler != null )
            handler.performSignIn();
        else
            Log.w( LOG_TAG, "Could not signIn - handler not found" );
    }

    @Override
    public void performSignOut() {
        final SignInHandlerFragment handler = (SignInHandlerFragment) getSupportFragmentManager().findFragmentByTag( SignInHandlerFragment.FRAGMENT_TAG );
        if( handler != null )
            handler.performSignOut();
        else
            Log.w( LOG_TAG, "Could not signOut - handler not found" );
    }

    @Override
    public void addAdFreeNudgeDataListener( ICanisterListener listener ) {
        // Uses the same fragment and canister tags as SearchActivity's ad-free listener methods.
        addCanisterListener( "ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener );
    }

    @Override
    public void removeAddFreeNudgeDataListener( ICanisterListener listener ) {
        removeCanisterListener( "ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener );
    }

}
