/*
 * Runs one QR lookup inside the museum screen. The dialog starts a QR reader activity, passes the
 * decoded text to the host activity's requestQrResult, and then listens on the host's QR result
 * canister until an answer arrives. The answer is routed in one of three ways: an item inside the
 * current museum or playlist is shown in place, other objects and links open new activities, and
 * failures are shown in this dialog. An integer mState, saved with the decoded text across
 * recreation, keeps the lifecycle callbacks, the reader result and the canister updates in order.
 */
package travel.opas.client.ui.museum.qr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.R;
import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.data.museum.search.MuseumQrResultData;
import travel.opas.client.data.museum.search.MuseumQrResultError;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.QRCodeReaderActivity;
import travel.opas.client.ui.QRCodeResultActivity;
import travel.opas.client.ui.base.fragment.ProgressFragmentDelegate;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.IMuseumActivity;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.QRCodeUtils;

/**
 * Dialog that owns one QR scan and its lookup. The host activity must implement IMuseumActivity,
 * which supplies the lookup request, the result canister and the museum views.
 */
public class MuseumQrHandlerFragment extends DialogFragment implements IFragmentLifecycleExtension,
		MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {

	private static final String LOG_TAG = MuseumQrHandlerFragment.class.getSimpleName();
	private static final String PLAYLIST_PARENT_UUID_EXTRA = MuseumQrHandlerFragment.class.getSimpleName() + "PLAYLIST_PARENT_UUID_EXTRA";
	private static final String BUNDLE_FIELD_STATE = MuseumQrHandlerFragment.class.getCanonicalName() + "#BUNDLE_FIELD_STATE";
	private static final String BUNDLE_FIELD_DECODED_STRING = MuseumQrHandlerFragment.class.getCanonicalName() + "#BUNDLE_FIELD_DECODED_STRING";

	// Request code used when starting the QR reader activity
	private static final int REQUEST_CODE_READ_QR = 2;

	private ProgressFragmentDelegate mDelegate;
	private IMuseumActivity mMuseumActivity;
	private View mContentView;

	/**
	 * Progress marker. 0 means nothing started. 1 means the reader was launched. 3 means a lookup
	 * was requested and a result is awaited. 2 means an error is on screen, and a lookup is
	 * retried after recreation. 4 means finished or cancelled, and the dialog closes on the next
	 * post-resume.
	 */
	private int mState = 0;

	/**
	 * Last decoded QR text. It is reused for retries in onRefresh and in onViewCreated, shown
	 * under error messages, and kept in the saved state.
	 */
	private String mDecodedString;
	private String mPlaylistParentUuid;

	/**
	 * Applies the frameless numpad dialog style and stores the playlist parent UUID as an
	 * argument. That UUID is later accepted as a parent when deciding whether a found object is
	 * shown in place.
	 */
	public static MuseumQrHandlerFragment newInstance(String playlistParentUuid) {
		MuseumQrHandlerFragment fragment = new MuseumQrHandlerFragment();
		fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Museum_Numpad_Dialog);
		Bundle bundle = new Bundle();
		bundle.putString(PLAYLIST_PARENT_UUID_EXTRA, playlistParentUuid);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails fast on attach, because every later step calls through mMuseumActivity without a
		// null check.
		if (!(context instanceof IMuseumActivity))
			throw new RuntimeException("The activity must implement IMuseumActivity");
		this.mMuseumActivity = (IMuseumActivity) context;
		// A new progress delegate is made on each attach and destroyed in onDetach, so it is
		// non-null only between those two callbacks.
		mDelegate = new ProgressFragmentDelegate(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mMuseumActivity = null;
		if (mDelegate != null) {
			mDelegate.onDestroy();
			mDelegate = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores progress and the decoded text so a recreated dialog neither relaunches the
		// reader nor loses a pending lookup.
		if (savedInstanceState != null) {
			mState = savedInstanceState.getInt(BUNDLE_FIELD_STATE);
			mDecodedString = savedInstanceState.getString(BUNDLE_FIELD_DECODED_STRING);
		}

		Bundle arguments = getArguments();
		if (arguments != null) {
			mPlaylistParentUuid = arguments.getString(PLAYLIST_PARENT_UUID_EXTRA);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_qr_scanner);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reader result is read here even though the reader is started through the activity. A
		// null data Intent is treated as a cancel, and the dismissal is deferred to
		// onActivityPostResume.
		if (requestCode == REQUEST_CODE_READ_QR && data != null) {
			mState = 3;
			String decodedString = data.getStringExtra(QRCodeReaderActivity.INTENT_EXTRA_DECODED_QR);
			mDecodedString = decodedString;
			// Passes true here, while the recreation path in onViewCreated passes false for the
			// same request.
			mMuseumActivity.requestQrResult(mPlaylistParentUuid, decodedString, true);
		} else if (requestCode == REQUEST_CODE_READ_QR) {
			mState = 4;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = onCreateContentView(inflater, container);
		// The real layout is inflated first and kept aside. The delegate's wrapper view is what is
		// returned, and onViewCreated later puts the kept view inside it.
		return mDelegate.onCreateView(inflater, container, savedInstanceState);
	}

	private View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_museum_qr_result, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDelegate.onViewCreated(view, savedInstanceState);
		mDelegate.setContentView(mContentView);

		// Registers on the result canister before any lookup is requested below, so the resulting
		// update reaches mCanisterListener.
		addCanisterListeners();

		// The reader is launched only on a fresh creation. On recreation with state 1 nothing is
		// done, and the pending reader result arrives through onActivityResult instead.
		if (savedInstanceState == null && mState == 0) {
			Intent intentQrRead = new Intent(getActivity(), QRCodeReaderActivity.class);
			intentQrRead.putExtra(QRCodeReaderActivity.INTENT_EXTRA_OVERRIDE_QR_CODE_HANDLING, true);
			mState = 1;
			getActivity().startActivityForResult(intentQrRead, REQUEST_CODE_READ_QR);
		} else if (mState == 2) {
			mState = 3;
			mMuseumActivity.requestQrResult(mPlaylistParentUuid, mDecodedString, false);
		}

		setupToolbar(view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mDelegate.onDestroyView();

		removeCanisterListeners();
	}

	@Override
	public void onActivityPostResume() {
		// Cancelling the reader or handing off to another activity only sets state 4. The actual
		// dismissal happens here, once the activity has resumed.
		if (mState == 4) {
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(BUNDLE_FIELD_STATE, mState);
		outState.putString(BUNDLE_FIELD_DECODED_STRING, mDecodedString);
	}

	/**
	 * Retries the last lookup. If no QR text has been decoded yet, nothing happens.
	 */
	@Override
	public void onRefresh() {
		if (mDecodedString != null) {
			mMuseumActivity.requestQrResult(mPlaylistParentUuid, mDecodedString, true);
		}
	}

	private void setupToolbar(View view) {
		final Toolbar toolbar = (Toolbar) view.findViewById(R.id.progress_framelayout_toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	protected void addCanisterListeners() {
		mMuseumActivity.addQrResultCanisterListener(mCanisterListener);
	}

	protected void removeCanisterListeners() {
		mMuseumActivity.removeQrResultCanisterListener(mCanisterListener);
	}

	/**
	 * Only exhibits and collections are opened in the museum view. Any other object just closes
	 * the dialog.
	 */
	private void showPlaylist(IMTGObject foundObject) {
		if (foundObject.isExhibit() || foundObject.isCollection()) {
			mMuseumActivity.showItem(foundObject, "QRCode");
		}

		dismiss();
	}

	private void showCurrentMuseum(IMTGObject foundObject, String lang) {
		// The title uses the canister's museum language, and it fills the placeholder of the
		// already_in string in the toast.
		String title = foundObject.getContent(lang).getTitle();
		Toast.makeText(getActivity(), String.format(getResources().getString(R.string.already_in), title), Toast.LENGTH_LONG).show();
		mMuseumActivity.showMuseum();
		dismiss();
	}

	private void showErrorResult(int messageId) {
		// State 2 keeps mCanisterListener accepting updates, so a refresh can replace the error
		// with a result.
		mState = 2;
		showErrorMessage(getResources().getString(messageId));
		showDecodedString(mDecodedString);
		showContent();
	}

	private void delegateMtgObjectHandling(String uuid, String lang) {
		// State is set to 4 before starting the details screen. If dismiss is deferred,
		// onActivityPostResume still closes the dialog.
		mState = 4;
		Intent intentForDelivery = MTGObjectDetailsActivity.getIntentWithPlaybackActivation(getActivity(), uuid, lang, "QRCode");
		startActivity(intentForDelivery);
		dismiss();
	}

	private void delegateIziLinkHandling(String link) {
		mState = 4;
		Uri parsed = Uri.parse(link);
		Intent intentForDelivery = MTGObjectDetailsActivity.getIntentWithPlaybackActivation(getActivity(), parsed, "QRCode");
		startActivity(intentForDelivery);
		dismiss();
	}

	private void delegateExternalLinkHandling(String rawData, String externalLink) {
		mState = 4;

		Intent intent = QRCodeResultActivity.getLaunchIntent(getActivity(), rawData, externalLink);
		startActivity(intent);
		dismiss();
	}

	private void showErrorMessage(String message) {
		((TextView) getView().findViewById(R.id.fragment_museum_qr_result_error_text)).setText(message);
	}

	private void showDecodedString(String decodedString) {
		((TextView) getView().findViewById(R.id.fragment_museum_qr_result_decoded_string)).setText(decodedString);
	}

	protected void showContent() {
		mDelegate.setContentEmpty(false, false);
		mDelegate.setContentShown(true);
	}

	private void showError(MTGObjectExError exError) {
		// Hands the error display to an MTGObjectErrorFragment child, whose retry reaches
		// onRefresh through IMTGObjectErrorFragmentListener.
		mState = 2;
		mDelegate.setContentEmpty(false, true);
		mDelegate.setErrorFragment(getChildFragmentManager(),
				MTGObjectErrorFragment.getInstance(MTGObjectErrorFragment.mtgObjectErrorToUIMode(exError)));
		mDelegate.setContentShown(true);
	}

	/**
	 * Handles each QR result update. It reads either the data or, when the data is null, the error
	 * from the same canister.
	 */
	private ICanisterListener mCanisterListener = new SimpleCanisterListener(false) {
		@Override
		public void onCanisterUpdated(ICanister canister
			, long token
			, Bundle extras) {
			super.onCanisterUpdated(canister, token, extras);

			// Updates that arrive outside states 2 and 3 are ignored. Examples are the reader
			// still being open (state 1) or the dialog already handing off (state 4).
			if (mState != 3 && mState != 2) {
				Log.w(LOG_TAG, "Got unexpected canister update");
				return;
			}

			MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) mMuseumActivity.getMuseumCanister();

			MuseumCanisterFragment.MuseumQrResultCanister qrCanister = (MuseumCanisterFragment.MuseumQrResultCanister) canister;
			if (qrCanister.getData() != null) {
				MuseumQrResultData data = qrCanister.getData();
				String lang = qrCanister.getMuseumLanguage();

				if (data.getStatus() == MuseumQrResultData.Status.MUSEUM_OBJECT) {
					IMTGObject foundObject = data.getFoundObject();

					String currentMuseumUuid = museumCanister.getMuseumUUID();
					// The object is the museum already open only when its UUID matches the open
					// museum and it is itself a museum. In that case the museum view is shown
					// instead of reopening it.
					if (currentMuseumUuid.equals(foundObject.getUuid()) && foundObject.isMuseum()) {
						showCurrentMuseum(foundObject, qrCanister.getMuseumLanguage());
						dismiss();
					} else if (IMTGObjectUtils.hasParent(foundObject, currentMuseumUuid, lang)
						|| IMTGObjectUtils.hasParent(foundObject, mPlaylistParentUuid, lang)) {
						// An object that belongs to the open museum or to the playlist parent is
						// shown inside the museum screen. Anything else opens the general details
						// activity.
						showPlaylist(foundObject);
					} else {
						delegateMtgObjectHandling(foundObject.getUuid(), lang);
					}
				} else if (data.getStatus() == MuseumQrResultData.Status.EXTERNAL_LINK) {
					// Links that are not izi links go to the QR result screen together with the
					// raw scanned text.
					delegateExternalLinkHandling(data.getQrCodeResult().rawData, data.getQrCodeResult().externalLink);
				} else if (data.getStatus() == MuseumQrResultData.Status.INTERNAL_LINK) {
					delegateIziLinkHandling(data.getQrCodeResult().externalIziLink);
				}
			} else {
				MuseumQrResultError error = qrCanister.getError();
				QRCodeUtils.QRCodeResult parsed = error.getQrCodeResult();
				// For error code 6 there is a fallback. If the wrapped error has source 7 and a
				// tanker code of 4, the locally parsed QR data is used directly. A parsed izi link
				// is preferred, then a parsed museum UUID. For example, with no izi link and
				// museumUUID "m1", the details screen opens for "m1" in the canister's museum
				// language.
				if (error.getErrorCode() == 6) {
					MTGObjectExError exError = error.getExError();
					if (exError != null && exError.getErrorSource() == 7
						&& (exError.getTankerError().getErrorCode() == 4)) {

						String buggyIziLink = parsed.externalIziLink;
						if (buggyIziLink != null || parsed.museumUUID != null) {
							if (buggyIziLink != null) {
								delegateIziLinkHandling(buggyIziLink);
							} else {
								delegateMtgObjectHandling(parsed.museumUUID, qrCanister.getMuseumLanguage());
							}
							// Returns so that a successful fallback does not also show an error.
							return;
						}
					}
					// Without the fallback, a wrapped error goes to the error fragment, and a
					// plain code-6 error shows the not-a-QR-code message.
					if (exError != null) {
						showError(exError);
					} else {
						showErrorResult(R.string.not_izi_travel_qrcode);
					}
				} else if (error.getErrorCode() == 5) {
					// Code 5 opens the parsed izi link directly, code 7 shows the no-such-exhibit
					// message, and every other code shows the not-a-QR-code message.
					delegateIziLinkHandling(parsed.externalIziLink);
				} else if (error.getErrorCode() == 7) {
					showErrorResult(R.string.no_such_exhibit);
				} else {
					showErrorResult(R.string.not_izi_travel_qrcode);
				}
			}
		}
	};
}
