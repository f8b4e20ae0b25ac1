/*
 * Base activity that installs a toolbar layout, registers its window with ViewServer, and
 * coordinates retained "canister" fragments named by getCanisterFragmentTags. onCreate finds or
 * creates each fragment and records its tag as pending; onCanisterFragmentReady clears tags one by
 * one, and when none remain it calls onAddCanisterListeners a single time. onDestroy then calls
 * onRemoveCanisterListeners if listeners were added. Subclasses reach canisters through
 * addCanisterListener, removeCanisterListener and findCanister, all keyed by fragment tag.
 */
package travel.opas.client.ui.base.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.debug.hv.ViewServer;

import java.util.Arrays;
import java.util.HashSet;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.data.ui.ICanisterFragmentClient;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;

public abstract class BaseFragmentActivity extends AppCompatActivity implements ICanisterFragmentClient {
	private static final String LOG_TAG = "BaseFragmentActivity";

	private CommonActivityLogic logic;
	
	private Toolbar mToolbar;
	
	private HandlerThread mBgHandlerThread;

	/**
	 * True only when getCanisterFragmentTags returned tags; it gates onCanisterFragmentReady and
	 * the removal step in onDestroy.
	 */
	private boolean mConnectToCanisterFragments;
	/**
	 * Stays true until every canister fragment is ready; once false, further ready callbacks are
	 * ignored and onDestroy knows listeners must be removed.
	 */
	private boolean mAddListeners = true;
	private boolean mCanisterFragmentsConnected;

	/**
	 * Tags still waiting for onCanisterFragmentReady; being a set, a tag listed twice only needs
	 * one ready call.
	 */
	private HashSet<String> mNotReadyList = new HashSet<String>();
 
    /**
     * True from onPause until onPostResume has notified the canister fragments; starts true
     * because nothing is shown yet.
     */
    protected boolean mUiPaused = true;
    
    /**
     * -1 means onCreate uses R.layout.activity_toolbar.
     */
    private int mCustomLayoutId = -1;

    /**
     * Only read in onCreate, so a subclass must call this before super.onCreate.
     */
    protected void setCustomLayout(int layoutId) {
    	mCustomLayoutId = layoutId;
    }

	// Inflates the given layout into the content frame of the toolbar layout
	@Override
	public void setContentView(int layoutId) {
		LayoutInflater inflater = getLayoutInflater();
		// R.id.content_frame exists only after onCreate has installed the outer layout, so this
		// must not be used before then.
		ViewGroup frameLayout = (ViewGroup) findViewById(R.id.content_frame);

		inflater.inflate(layoutId, frameLayout, true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean portraitOnly = getResources().getBoolean(
				R.bool.portrait_orientation_only);
		if (portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

	    // super.setContentView is called directly because this class's override would try to
	    // inflate into a content frame that does not exist yet.
	    if (mCustomLayoutId != -1) {
	    	super.setContentView(mCustomLayoutId);
	    } else {
			super.setContentView(R.layout.activity_toolbar);
	    }
		
		// A custom layout may have no R.id.toolbar, in which case no support action bar is set and
		// getToolbar returns null.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
		}

		// Created after setSupportActionBar so getSupportActionBar returns the toolbar-backed bar.
		logic = new CommonActivityLogic(this, getSupportActionBar());
		logic.onCreate(savedInstanceState);

		initCanisterFragments();
		
		ViewServer.get(this).addWindow(this); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ViewServer.get(this).setFocusedWindow(this); 
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	    // Each canister fragment is told after every resume, and only then does mUiPaused become
	    // false.
	    String[] canisterFragmentTags = getCanisterFragmentTags();
	    if (canisterFragmentTags != null) {
	    	FragmentManager fm = getSupportFragmentManager();
	    	for (String tag: canisterFragmentTags) {
	    		ICanisterFragment f = (ICanisterFragment) fm.findFragmentByTag(tag);
	    		// May be we should start it by Handler?
	    		f.onActivityPostResume();
	    	}
	    }

	    mUiPaused = false;
	}
	
	@Override
	protected void onPause() {
		// Zero for both animations turns off the transition when this activity pauses.
		overridePendingTransition(0,0);
		super.onPause();
		
		mUiPaused = true;
		
		ViewServer.get(this).setFocusedWindow((View) null); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		StatisticHelper.onActivityStop(this, isFinishing());
	}

	
	@Override
	public void setSupportActionBar(Toolbar toolbar) {
		super.setSupportActionBar(toolbar);

		mToolbar = toolbar;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}
	
	/**
	 * Tapping the navigation icon first tries onNavigateUp and falls back to the back action when
	 * it returns false.
	 */
	protected void setupNavigateUp() {
		Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!onNavigateUp()) {
						onBackPressed();
					}
				}
			});
		}
		
	}
	
	public boolean isActivityTransitionSupported() {
		return true;
	}


	/**
	 * Example: tags {"a","b"} fill the pending set with both; a retained, ready "a" is reported at
	 * once leaving {"b"}, and a new "b" is added by transaction and reports itself later, emptying
	 * the set.
	 */
	private void initCanisterFragments() {
		FragmentManager fm = getSupportFragmentManager();
		String[] canisterFragmentTags = getCanisterFragmentTags();
		if (canisterFragmentTags != null) {
			mConnectToCanisterFragments = true;
			for (String c : canisterFragmentTags) {
				mNotReadyList.add(c);
			}
			Log.d(LOG_TAG, "Looking for fragments " + Arrays.toString(canisterFragmentTags));
			for (String tag : canisterFragmentTags) {
				ICanisterFragment f = (ICanisterFragment) fm.findFragmentByTag(tag);
				
				if (f != null) {
					Log.d(LOG_TAG, "Canister fragment %s exists", tag);
					// A fragment that is not ready yet calls onCanisterFragmentReady itself later,
					// so nothing is done here.
					if (f.isReady()) {
						Log.d(LOG_TAG, "Canister fragment %s is ready", tag);
						onCanisterFragmentReady(f, tag);
					} else {
						Log.d(LOG_TAG, "Canister fragment %s is not ready, wait for wait for the onActivityCreated() executed", tag);
					}
				} else {
					Log.d(LOG_TAG, "Canister fragment %s has to be created", tag);
                    // Listing tags requires overriding createCanisterFragment; the default throws,
                    // and a null result is rejected too.
                    f = createCanisterFragment(tag);
                    if (f == null) {
                        throw new RuntimeException("Fragment is not created");
                    }
                    f.setFragmentAsRetain();
					fm.beginTransaction().add((Fragment)f, tag).commit();
					// when the fragment is added and initialized it callbacks to this listener
				}
			}
		} else {
			// With no tags there is nothing to wait for.
			mCanisterFragmentsConnected = true;
		}
	}

    protected ICanisterFragment createCanisterFragment(String tag) {
        throw new RuntimeException("The canister client feature is enabled, override this method");
    }

	/**
	 * The default null turns off all canister handling; subclasses return the tags of the
	 * fragments to manage.
	 */
	protected String[] getCanisterFragmentTags() {
		return null;
	}

	@Override
	public void onCanisterFragmentReady(ICanisterFragment fragment, String fragmentTag) {
		// Calls arriving before initCanisterFragments has run, or after all listeners were added,
		// are ignored.
		if (mConnectToCanisterFragments) {
			if (mAddListeners) {
				Log.d(LOG_TAG, "Fragment %s is ready", fragmentTag);
				mNotReadyList.remove(fragmentTag);
				if (mNotReadyList.isEmpty()) {
					Log.d(LOG_TAG, "All fragments connected, add listeners");
					mAddListeners = false;
					mCanisterFragmentsConnected = true;
					// override to add listeners to the canister fragments
					onAddCanisterListeners();
				}
			}
		}
	}

	/**
	 * Adds the listener to the canister. 
	 * @param fragmentTag The tag of the fragment implementing ICanisterFragment
	 * @param canisterTag The tag of the canister
	 * @param listener The listener of the canister
	 */
	protected void addCanisterListener(String fragmentTag, String canisterTag, ICanisterListener listener) {
		// Failures are only logged, so the caller gets no signal that the listener was not
		// attached.
		FragmentManager fm = getSupportFragmentManager();
		ICanisterFragment fragment = (ICanisterFragment) fm.findFragmentByTag(fragmentTag);
		if (fragment != null) {
			if (!fragment.addCanisterListener(canisterTag, listener)) {
				Log.e(LOG_TAG, "Canister listener cannot be added, fragment returned false (canister tag=%s, listener=%s)", canisterTag, listener);
			}
		} else {
			Log.e(LOG_TAG, "Canister listener cannot be added, fragment %s not found", fragmentTag);
		}
	}

	/**
	 * Removes the listener to the canister. 
	 * @param fragmentTag The tag of the fragment implementing ICanisterFragment
	 * @param canisterTag The tag of the canister
	 * @param listener The listener of the canister
	 */
	protected void removeCanisterListener(String fragmentTag, String canisterTag, ICanisterListener listener) {
		FragmentManager fm = getSupportFragmentManager();
		ICanisterFragment fragment = (ICanisterFragment) fm.findFragmentByTag(fragmentTag);
		if (fragment != null) {
			if (!fragment.removeCanisterListener(canisterTag, listener)) {
				Log.e(LOG_TAG, "Canister listener cannot be removed, fragment returned false (canister tag=%s, listener=%s)", canisterTag, listener);
			}
		} else {
			// A missing fragment is logged at debug level here, unlike in addCanisterListener.
			Log.d(LOG_TAG, "Canister listener cannot be removed, fragment %s not found", fragmentTag);
		}
		
	}

	protected ICanister findCanister(String fragmentTag, String canisterTag) {
		// Null when the fragment is not found; otherwise whatever the fragment's findCanister
		// returns.
		ICanister canister = null;
		FragmentManager fm = getSupportFragmentManager();
		ICanisterFragment fragment = (ICanisterFragment) fm.findFragmentByTag(fragmentTag);
		if (fragment != null) {
			canister = fragment.findCanister(canisterTag);
		}
		return canister;
	}


	/**
	 * Called when the last pending tag reports ready; listeners added here should be taken off
	 * again in onRemoveCanisterListeners.
	 */
	protected void onAddCanisterListeners() {
	}

	protected void onRemoveCanisterListeners() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes this activity rather than navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		ViewServer.get(this).removeWindow(this);
		
		logic.onDestroy();
		logic = null;

		// Removal runs only if listeners were actually added; resetting the flag lets a later
		// ready callback add them again.
		if ((mConnectToCanisterFragments) && (!mAddListeners)) {
			// remove listeners
			onRemoveCanisterListeners();
			mAddListeners = true;
		}
		
		if (mBgHandlerThread != null) {
			mBgHandlerThread.quit();
			mBgHandlerThread = null;
		}
		
		super.onDestroy();
		
		mToolbar = null;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Relies on logic still being set, which holds until onDestroy.
		logic.onConfigurationChanged(newConfig);
    }

	public void setTitleTextColor(int color) {
		if (mToolbar != null) {
			mToolbar.setTitleTextColor(color);
		}
	}

	@Override
	public void destroyCanisterFragments() {
		Log.d(LOG_TAG, "Destroy canister fragments");
	    String[] canisterFragmentTags = getCanisterFragmentTags();
	    if (canisterFragmentTags != null) {
	    	FragmentManager fm = getSupportFragmentManager();
	    	for (String tag: canisterFragmentTags) {
				Log.d(LOG_TAG, "Destroy canister fragment", tag);
	    		Fragment f = fm.findFragmentByTag(tag);
	    		if (f != null) {
	    			fm.beginTransaction().remove(f).commit();
	    		} else {
	    			Log.e(LOG_TAG, "Fragment with the tag=%s not found", tag);
	    		}
	    	}
	    }
	}

}
