/*
 * Lets the user attach a map location to a user story in the story editor. The button opens
 * UserStoryMapActivity with the current coordinates and place. The picked result is saved through
 * the activity's user story client, and if no place name comes back, a reverse-geocoding task
 * fills one in. The first non-null story given to setData initializes the fields, and a map result
 * that arrives earlier waits in mOnInitializeRunnable until then. State drives the button text,
 * the label and validation, while mInvalid drives the divider tint and error text and is kept in
 * the saved state.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.model.userstory.IUserStory;

import travel.opas.client.R;
import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.util.Log;

public class UserStoryLocationPickerFragment extends AUserStoryDataFragment {

	private static final String LOG_TAG = UserStoryLocationPickerFragment.class.getSimpleName();
	/**
	 * Bundle key under which mInvalid is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String EXTRA_INVALID = UserStoryLocationPickerFragment.class.getSimpleName() + "#EXTRA_INVALID";

	public static final String FRAGMENT_TAG = UserStoryLocationPickerFragment.class.getName() + ".FRAGMENT_TAG";

	private Button mAddLocationButton;
	private TextView mLabelTextView;
	private View mDividerView;
	private ILocationProvider mLocationProvider;
	private TextView mErrorTextView;

	private double mLatitude;
	private double mLongitude;
	private String mPlace;
	/**
	 * Stays IDLE until setLocation receives a non-empty location, which moves it to SUCCESS.
	 */
	private State mState = State.IDLE;
	/**
	 * Holds a map result until setData has initialized the fragment; it clears itself when run, so
	 * each result is applied once.
	 */
	private Runnable mOnInitializeRunnable;
	/**
	 * Set by the first setData call with a non-null story; later calls are ignored so they cannot
	 * overwrite a location the user picked.
	 */
	private boolean mInitialized;

	/**
	 * True after validateData fails; stays set until a new location is picked in onActivityResult.
	 */
	private boolean mInvalid;

	public static UserStoryLocationPickerFragment getInstance() {
		return new UserStoryLocationPickerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the coordinates and state across configuration changes,
		// while mInvalid is also written to the saved state.
		setRetainInstance(true);
		if (null != savedInstanceState) {
			mInvalid = savedInstanceState.getBoolean(EXTRA_INVALID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_story_location_picker, container, false);
		mAddLocationButton = view.findViewById(R.id.button_add_location);
		mLabelTextView = view.findViewById(R.id.textiew_location_label);
		mDividerView = view.findViewById(R.id.view_divider);
		mErrorTextView = view.findViewById(R.id.text_error);
		mAddLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "Add location pressed");
				Intent intent = new Intent(getContext(), UserStoryMapActivity.class);
				intent.putExtra("EXTRA_LATITUDE", mLatitude);
				intent.putExtra("EXTRA_LONGITUDE", mLongitude);
				intent.putExtra("EXTRA_PLACE", mPlace);
				// Request code 1 is the value onActivityResult checks for.
				startActivityForResult(intent, 1);
			}
		});
		// The views were just bound, so paint them from whatever state is already held.
		invalidateView();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_INVALID, mInvalid);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAddLocationButton = null;
		mLabelTextView = null;
		mDividerView = null;
		mErrorTextView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != mLocationProvider) {
			mLocationProvider.stop();
			mLocationProvider.destroy();
			mLocationProvider = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A cancelled map screen or any other request code leaves the location unchanged.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Wrapping the update lets it run after setData, so the story's stored location loaded
			// there cannot overwrite the newly picked one.
			mOnInitializeRunnable = new Runnable() {
				@Override
				public void run() {
					mOnInitializeRunnable = null;

					// A fresh pick clears an earlier validation failure, so updateLocation can
					// then clear the parent's error state.
					mInvalid = false;

					// Missing extras default to 0.0; with a null place, setLocation treats (0, 0)
					// as no location.
					final double latitude = data.getDoubleExtra("EXTRA_LATITUDE", 0.0);
					final double longitude = data.getDoubleExtra("EXTRA_LONGITUDE", 0.0);
					final String place = data.getStringExtra("EXTRA_PLACE");
					updateLocation(latitude, longitude, place);
					// A place name from the map is used as is, with no address lookup.
					if (null != place) {
						return;
					}
					Context context = getContext();
					if (null == context) {
						return;
					}
					// No place name was returned, so resolve one from the coordinates
					Location location = new Location("");
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					GetAddressesAsyncTask addressTask = new GetAddressesAsyncTask(context, location, 1,
							new GetAddressesAsyncTask.IGetAddressesAsyncTaskListener() {
								@Override
								public void onCompleted(List<Address> addressList) {
									// If the fragment is detached or no address is found, the
									// location stays coordinate-only and is shown as formatted
									// latitude and longitude.
									if (null == getContext() || null == addressList || addressList.size() == 0) {
										return;
									}
									Address address = addressList.get(0);
									String place = AddressHelper.toSingleLineAddress(address);
									if (TextUtils.isEmpty(place)) {
										return;
									}
									// Saves the resolved name together with the same coordinates,
									// replacing the nameless entry saved above.
									updateLocation(latitude, longitude, place);
								}
							});
					addressTask.execute();
				}
			};
			// If setData has not run yet, it runs the runnable itself after loading the story.
			if (mInitialized) {
				mOnInitializeRunnable.run();
			}
		}
	}

	@Override
	public void setData(IUserStory userStory) {
		// A null story is ignored, and so is any story after the first non-null one.
		if (null == userStory || mInitialized) {
			return;
		}
		mInitialized = true;

		setLocation(userStory.getLatitude(), userStory.getLongitude(), userStory.getPlace());
		if (null != mOnInitializeRunnable) {
			mOnInitializeRunnable.run();
		}
	}

	@Override
	public boolean validateData() {
		// Only SUCCESS passes. ERROR is reset to IDLE first, so the timeout message is replaced by
		// the empty-location message in invalidateView.
		if (mState == State.ERROR) {
			mState = State.IDLE;
		}
		mInvalid = mState != State.SUCCESS;
		invalidateView();
		return !mInvalid;
	}

	@Override
	public boolean isEmpty() {
		// BUSY and ERROR also count as empty, because only SUCCESS means a location is held.
		return mState != State.SUCCESS;
	}

	@Override
	public boolean isBusy() {
		return mState == State.BUSY;
	}

	private void setLocation(double latitude, double longitude, String place) {
		mLatitude = latitude;
		mLongitude = longitude;
		mPlace = place;
		// For example, (0, 0) with a null place gives IDLE, while (0, 10) with a null place, or
		// (0, 0) with any place, gives SUCCESS.
		mState = place == null && latitude == 0 && longitude == 0 ? State.IDLE : State.SUCCESS;
		invalidateView();
	}

	/**
	 * Saves the location to the story and shows it. If the activity, story or client is missing,
	 * nothing is saved or shown.
	 */
	private void updateLocation(double latitude, double longitude, String place) {
		if (null == mUserStoryActivity) {
			return;
		}
		IUserStory userStory = mUserStoryActivity.getUserStory();
		IUserStoryClient userStoryClient = mUserStoryActivity.getUserStoryClient();
		if (userStory != null && userStoryClient != null) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("latitude", latitude);
			updateValues.put("longitude", longitude);
			updateValues.put("place", place);
			userStoryClient.updateUserStory(userStory.getUUID(), updateValues);
			setLocation(latitude, longitude, place);
			// The parent's error state is cleared only when this fragment is not marked invalid.
			if (!mInvalid) {
				clearParentErrorState();
			}
		}
	}

	private void invalidateView() {
		Context context = getContext();
		if (context == null) {
			return;
		}

		String buttonText = getString(R.string.user_story_add_location);
		int textColorResId = R.color.login_active_hint_color;

		if (mState == State.BUSY) {
			buttonText = getString(R.string.user_story_location_progress);
			textColorResId = R.color.black80;
		} else if (mState == State.SUCCESS) {
			// Without a place name, the coordinates are shown through the format string in the
			// default locale.
			buttonText = mPlace != null ? mPlace : String.format(Locale.getDefault(), getString(R.string.user_story_location_format), mLatitude, mLongitude);
			textColorResId = R.color.black80;
		}

		mAddLocationButton.setText(buttonText);
		mAddLocationButton.setEnabled(mState != State.BUSY);
		mAddLocationButton.setTextColor(ContextCompat.getColor(context, textColorResId));
		mLabelTextView.setVisibility(mState == State.SUCCESS ? View.VISIBLE : View.GONE);
		// While invalid, the divider is tinted with the primary colour; otherwise the tint is
		// removed.
		if (!mInvalid) {
			mDividerView.getBackground().clearColorFilter();
		} else {
			mDividerView.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_IN);
		}

		// mInvalid takes precedence over ERROR, and in every other state the error reason is reset
		// to null.
		String errorText = null;
		if (mInvalid) {
			errorText = getString(R.string.user_story_add_location);
			setErrorReason(getString(R.string.fabric_validation_reason_location_empty));
		} else if (mState == State.ERROR) {
			errorText = getString(R.string.user_story_location_error_time_out);
			setErrorReason(getString(R.string.fabric_validation_reason_location_services_disabled));
		} else {
			setErrorReason(null);
		}
		mErrorTextView.setText(errorText);
	}

	private enum State {
		IDLE, BUSY, SUCCESS, ERROR
	}

}
