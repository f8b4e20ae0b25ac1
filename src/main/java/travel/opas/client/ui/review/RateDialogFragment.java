/*
 * Shows a review dialog in one of two modes, picked by the factory used. In create mode the user
 * picks a star rating and enters a name and text to send. In display mode a given rating and text
 * are shown read-only. onCreateDialog reads the factory arguments into fields that the builders,
 * updateRate and doOk share. The button listeners are swapped once the dialog is shown, so sending
 * goes through doOk, which starts an AddReviewAsyncTask and remembers a non-blank reviewer name in
 * preferences.
 */
package travel.opas.client.ui.review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;
import travel.opas.client.data.review.AddReviewAsyncTask;
import travel.opas.client.util.PreferencesHelper;

public class RateDialogFragment extends DialogFragment {
	private static final String EXTRA_ACTION = RateDialogFragment.class.getSimpleName()+"#EXTRA_ACTION";
	private static final String EXTRA_URI = RateDialogFragment.class.getSimpleName()+"#EXTRA_URI";
	private static final String EXTRA_HASH = RateDialogFragment.class.getSimpleName()+"#EXTRA_HASH";
	private static final String EXTRA_RATING = RateDialogFragment.class.getSimpleName()+"#EXTRA_RATING";
	private static final String EXTRA_REVIEW_TEXT = RateDialogFragment.class.getSimpleName()+"#EXTRA_REVIEW_TEXT";
	private static final String EXTRA_TITLE = RateDialogFragment.class.getSimpleName()+"#EXTRA_TITLE";
	/**
	 * Zero means no rating has been chosen; doOk refuses to send while mRate is still zero.
	 */
	private static int DEFAULT_RATE = 0;

	/**
	 * Mode flag stored under EXTRA_ACTION by the factories and compared in onCreateDialog and
	 * doOk.
	 */
	private static int ACTION_CREATE = 0;
	private static int ACTION_DISPLAY = 1;

	private int mAction;
	private String mUri;
	private String mHash;
	/**
	 * Overwritten only when the arguments carry EXTRA_RATING or a star is tapped; stars picked
	 * here give 2 to 10 in steps of 2.
	 */
	private int mRate = DEFAULT_RATE;
	private String mComment;
	private String mTitle;
	/**
	 * Filled by doOk from the name field, or with the default name string when that is blank, just
	 * before the task starts.
	 */
	private String mName;

	/**
	 * Read in onAttach, which runs before onCreateDialog, so the text watchers have the limits
	 * when they fire.
	 */
	private int mReviewerNameMaxLength;
	private int mReviewMaxLength;

	/**
	 * Root of the inflated layout; every view lookup in this class goes through it, so it must be
	 * set before updateRate runs.
	 */
	ViewGroup mDialogView;

	/**
	 * Builds a create-mode dialog for the item given by uri and hash. A rating of zero or less is
	 * left out of the arguments, so mRate stays at DEFAULT_RATE and no star is lit. A null
	 * reviewText leaves the text field empty.
	 */
	public static RateDialogFragment newInstance(Fragment targetFragment, String uri, String hash, int rating, String reviewText, String title) {
		RateDialogFragment fragment = new RateDialogFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_ACTION, ACTION_CREATE);
		args.putString(EXTRA_URI, uri);
		args.putString(EXTRA_HASH, hash);
		args.putString(EXTRA_TITLE, title);
		if (rating > 0) {
			args.putInt(EXTRA_RATING, rating);
		}
		if (reviewText != null) {
			args.putString(EXTRA_REVIEW_TEXT, reviewText);
		}
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	/**
	 * Builds a display-mode dialog; the rating is always stored, so even zero is read back and
	 * shown with no stars lit.
	 */
	public static RateDialogFragment newInstance(Fragment targetFragment, int rating, String reviewText) {
		RateDialogFragment fragment = new RateDialogFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_ACTION, ACTION_DISPLAY);
		args.putInt(EXTRA_RATING, rating);
		if (reviewText != null) {
			args.putString(EXTRA_REVIEW_TEXT, reviewText);
		}
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mReviewerNameMaxLength = activity.getResources().getInteger(R.integer.reviewer_name_max_length);
		mReviewMaxLength = activity.getResources().getInteger(R.integer.review_max_length);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because the AlertDialog supplies its own container, hence the
		// suppressed lint warning.
		mDialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_review, null);

		mAction = getArguments().getInt(EXTRA_ACTION);
		mUri = getArguments().getString(EXTRA_URI);
		mHash = getArguments().getString(EXTRA_HASH);
		mComment = getArguments().getString(EXTRA_REVIEW_TEXT);
		mTitle = getArguments().getString(EXTRA_TITLE);
		// Checked with containsKey so a missing rating keeps the DEFAULT_RATE the field starts
		// with.
		if (getArguments().containsKey(EXTRA_RATING)) {
			mRate = getArguments().getInt(EXTRA_RATING);
		}

		final Dialog dialog = (mAction == ACTION_CREATE ? createAddReview() : createViewReview());

		// AlertDialog's own button handling dismisses after a click; setting plain view listeners
		// once the buttons exist replaces that, so a rejected send leaves the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){

			@Override
			public void onShow(DialogInterface dialog) {
				final AlertDialog dlg = (AlertDialog) dialog;
				Button positive = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				positive.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Skips the send when the fragment is detached, since doOk needs the
						// activity for toasts, strings and preferences.
						if( getActivity() == null ) {
							return;
						}
						doOk();
					}
				});
				Button negative = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
				negative.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}});  
		// Runs in both modes, so a display-mode dialog also lights its stars and shows the
		// description for its rating.
		updateRate();

		return dialog;
	}

	private Dialog createAddReview() {
		// Only this path shows the text inputs and makes the stars clickable.
		mDialogView.findViewById(R.id.review_text_container).setVisibility(View.VISIBLE);

		((TextView) mDialogView.findViewById(R.id.rate_star_1)).setClickable(true);
		((TextView) mDialogView.findViewById(R.id.rate_star_1)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each star sets twice its position, from 2 for star 1 up to 10 for star 5, to
				// match the thresholds in updateRate. Storing it in the arguments lets a recreated
				// dialog read it back in onCreateDialog.
				mRate = 2;
				getArguments().putInt(EXTRA_RATING, mRate);
				updateRate();
			}
		});
		((TextView) mDialogView.findViewById(R.id.rate_star_2)).setClickable(true);
		((TextView) mDialogView.findViewById(R.id.rate_star_2)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRate = 4;
				getArguments().putInt(EXTRA_RATING, mRate);
				updateRate();
			}
		});
		((TextView) mDialogView.findViewById(R.id.rate_star_3)).setClickable(true);
		((TextView) mDialogView.findViewById(R.id.rate_star_3)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRate = 6;
				getArguments().putInt(EXTRA_RATING, mRate);
				updateRate();
			}
		});
		((TextView) mDialogView.findViewById(R.id.rate_star_4)).setClickable(true);
		((TextView) mDialogView.findViewById(R.id.rate_star_4)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRate = 8;
				getArguments().putInt(EXTRA_RATING, mRate);
				updateRate();
			}
		});
		((TextView) mDialogView.findViewById(R.id.rate_star_5)).setClickable(true);
		((TextView) mDialogView.findViewById(R.id.rate_star_5)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRate = 10;
				getArguments().putInt(EXTRA_RATING, mRate);
				updateRate();
			}
		});
		((EditText) mDialogView.findViewById(R.id.review_user_name)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = s.length();
				// The counter appears once the name is within 20 characters of the limit and shows
				// length minus limit. For example, with a limit of 50, a 40-character name shows
				// -10, and a name past the limit shows a positive number.
				if (count >= mReviewerNameMaxLength - 20) {
					mDialogView.findViewById(R.id.review_user_name_character_counter).setVisibility(View.VISIBLE);
					((TextView) mDialogView.findViewById(R.id.review_user_name_character_counter)).setText(Integer.toString(count - mReviewerNameMaxLength));
				} else {
					mDialogView.findViewById(R.id.review_user_name_character_counter).setVisibility(View.INVISIBLE);
				}
			}
		});
		((EditText) mDialogView.findViewById(R.id.review_text)).setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter sends the review on key release only; the press event returns false and is
				// left unhandled.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// Send the request
						doOk();
						return true;
					}
				}
				return false;
			}
		});
		((EditText) mDialogView.findViewById(R.id.review_text)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = s.length();
				// Same rule as the name counter, applied against mReviewMaxLength.
				if (count >= mReviewMaxLength - 20) {
					mDialogView.findViewById(R.id.review_character_counter).setVisibility(View.VISIBLE);
					((TextView) mDialogView.findViewById(R.id.review_character_counter)).setText(Integer.toString(count - mReviewMaxLength));
				} else {
					mDialogView.findViewById(R.id.review_character_counter).setVisibility(View.INVISIBLE);
				}
			}
		});
		// A name saved by an earlier send is pre-filled, and focus moves to the review text so the
		// user can type it straight away.
		String reviewerName = PreferencesHelper.getInstance(getActivity()).getReviewerName();
		if (reviewerName != null) {
			((EditText) mDialogView.findViewById(R.id.review_user_name)).setText(reviewerName);
			((EditText) mDialogView.findViewById(R.id.review_text)).requestFocus();
		}

		if (mComment != null) {
			EditText edit = ((EditText) mDialogView.findViewById(R.id.review_text));
			edit.setText(mComment);
			// Puts the cursor after the pre-filled text.
			edit.setSelection(edit.getText().length());
		}

		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dlg_review_write)
		.setView(mDialogView)
		.setCancelable(false)
		.setPositiveButton(R.string.dlg_review_send, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
	}

	private Dialog createViewReview() {
		mDialogView.findViewById(R.id.my_review).setVisibility(View.VISIBLE);
		// Only non-null text replaces what the layout shows for the review.
		if (mComment != null) {
			((TextView) mDialogView.findViewById(R.id.rate_user_review)).setText(mComment);
		}

		return new AlertDialog.Builder(getActivity())
		.setView(mDialogView)
		.setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
	}

	private void updateRate() {
		Resources resources = getActivity().getResources();
		// Fallback description for no rating. Each passing threshold below replaces it, so the
		// highest lit star decides the text.
		int reviewRes = R.string.dlg_review_rate_description_0;

		// Star n is lit when mRate exceeds 2(n-1). A rating of 6 lights stars 1 to 3 and picks
		// description 3, while a passed-in 7 lights four stars.
		if (mRate > 0) {
			((TextView) mDialogView.findViewById(R.id.rate_star_1)).setTextColor(resources.getColor(R.color.rate_star_selected));
			reviewRes = R.string.dlg_review_rate_description_1;
		} else {
			((TextView) mDialogView.findViewById(R.id.rate_star_1)).setTextColor(resources.getColor(R.color.rate_star_normal_grey_dark));
		}
		if (mRate > 2) {
			((TextView) mDialogView.findViewById(R.id.rate_star_2)).setTextColor(resources.getColor(R.color.rate_star_selected));
			reviewRes = R.string.dlg_review_rate_description_2;
		} else {
			((TextView) mDialogView.findViewById(R.id.rate_star_2)).setTextColor(resources.getColor(R.color.rate_star_normal_grey_dark));
		}
		if (mRate > 4) {
			((TextView) mDialogView.findViewById(R.id.rate_star_3)).setTextColor(resources.getColor(R.color.rate_star_selected));
			reviewRes = R.string.dlg_review_rate_description_3;
		} else {
			((TextView) mDialogView.findViewById(R.id.rate_star_3)).setTextColor(resources.getColor(R.color.rate_star_normal_grey_dark));
		}
		if (mRate > 6) {
			((TextView) mDialogView.findViewById(R.id.rate_star_4)).setTextColor(resources.getColor(R.color.rate_star_selected));
			reviewRes = R.string.dlg_review_rate_description_4;
		} else {
			((TextView) mDialogView.findViewById(R.id.rate_star_4)).setTextColor(resources.getColor(R.color.rate_star_normal_grey_dark));
		}
		if (mRate > 8) {
			((TextView) mDialogView.findViewById(R.id.rate_star_5)).setTextColor(resources.getColor(R.color.rate_star_selected));
			reviewRes = R.string.dlg_review_rate_description_5;
		} else {
			((TextView) mDialogView.findViewById(R.id.rate_star_5)).setTextColor(resources.getColor(R.color.rate_star_normal_grey_dark));
		}
		((TextView) mDialogView.findViewById(R.id.rate_status)).setText(reviewRes);
	}

	private void launchAddReviewTask() {
		// Starts the upload with the fields doOk has just filled; the dialog does not wait for the
		// result.
		new AddReviewAsyncTask(getActivity(), mUri, mHash, mRate, mComment, mName, mTitle, null).execute();
	}

	private void doOk() {
		if (mAction == ACTION_CREATE) {
			// A zero rating only shows a hint toast, and the dialog stays open because the button
			// no longer dismisses on its own.
			if (mRate == 0) {
				Toast.makeText(getActivity(), R.string.dlg_review_rate_set_rate, Toast.LENGTH_SHORT).show();
			} else {
				// Both values are trimmed. The text read here replaces any review text passed in
				// through the arguments.
				mName = ((EditText) mDialogView.findViewById(R.id.review_user_name)).getText().toString().trim();
				mComment = ((EditText) mDialogView.findViewById(R.id.review_text)).getText().toString().trim();

				// A blank name becomes the default name and is not saved, so any name already in
				// preferences stays there.
				if (mName.isEmpty()) {
					// Just an anonymous
					mName = getActivity().getString(R.string.dlg_review_default_name);
				} else {
					PreferencesHelper.getInstance(getActivity()).setReviewerName(mName);
				}
				launchAddReviewTask();
				dismiss();
			}
		} else {
			dismiss();
		}
	}
}
