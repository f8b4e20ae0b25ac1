/*
 * Numeric keypad dialog for looking up a museum exhibit by number. The digit, dot and clear
 * buttons edit the entry field, and Go sends the entered text and the parent UUID to the museum
 * activity, whose numpad canister performs the lookup. The canister listener is registered with
 * the activity from onActivityCreated to onDestroyView. It shows progress while loading, reports
 * errors as toasts, and on success opens the first returned object through the activity and
 * dismisses the dialog. The activity reference is set in onAttach and dropped in onDetach, so
 * every use of it assumes the fragment is attached.
 */
package travel.opas.client.ui.museum.numpad;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.IMuseumActivity;
import travel.opas.client.util.Log;

public class MuseumNumpadFragment extends DialogFragment {

    /**
     * Argument key, prefixed with the class name.
     */
    private static final String PARENT_UUID_EXTRA = MuseumNumpadFragment.class.getSimpleName() + ".PARENT_UUID_EXTRA";

    private static final String LOG_TAG = MuseumNumpadFragment.class.getSimpleName();

    /**
     * Set in onAttach and nulled in onDetach.
     */
    private IMuseumActivity mMuseumActivity;

    private EditText mNumberView;
    private SmoothProgressBar mProgress;

    /**
     * May stay null if no arguments were set; it is passed unchanged with every request.
     */
    private String mParentUuid;

    public static MuseumNumpadFragment newInstance(String parentUuid) {

        MuseumNumpadFragment fragment = new MuseumNumpadFragment();
        // The frameless style and dialog theme are set in the factory, before the dialog is ever
        // created.
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Museum_Numpad_Dialog);

        Bundle args = new Bundle();
        args.putString(PARENT_UUID_EXTRA, parentUuid);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mParentUuid = args.getString(PARENT_UUID_EXTRA);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host lacks the interface, since both the Go button and the
        // result handling depend on it.
        if (context instanceof IMuseumActivity) {
            mMuseumActivity = (IMuseumActivity) context;
        } else {
            throw new IllegalStateException("attached activity shall implement IMuseumActivity interface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registering here, after onCreateView, ensures mProgress and mNumberView exist before any
        // canister callback uses them.
        mMuseumActivity.addNumpadCanisterListener(mCanisterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(LOG_TAG, "onCreateView() called");

        final View v = inflater.inflate(R.layout.fragment_museum_numpad, container, false);

        mNumberView = (EditText) v.findViewById(R.id.museum_numpad_number);
        mProgress = (SmoothProgressBar) v.findViewById(R.id.progress);

        // One shared listener handles every button and routes each click by view id.
        v.findViewById(R.id.museum_numpad_clear).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_1).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_2).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_3).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_4).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_5).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_6).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_7).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_8).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_9).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_zero).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_dot).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.museum_numpad_go).setOnClickListener(mOnClickListener);

        // The toolbar's back arrow dismisses the dialog.
        setupToolbar(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_numpad);
    }

    private void setupToolbar(View v) {
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MuseumNumpadFragment.this.dismiss();
            }
        });
        toolbar.setTitle(R.string.museum_numpad_title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onActivityCreated; mMuseumActivity is still set here
        // because onDetach runs later.
        mMuseumActivity.removeNumpadCanisterListener(mCanisterListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mMuseumActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        OpasApplication.watchRef(getActivity(), this);
    }

    private void append(CharSequence text) {

        Log.v(LOG_TAG, "append() called: text=[%s]", text);

        mNumberView.append(text);
        // Moves the cursor to the end, so the next digit lands after the last one.
        mNumberView.setSelection(mNumberView.length());
    }

    private void clear() {
        Log.v(LOG_TAG, "clear() called");

        // Acts as a backspace that removes only the last character, for example "12." becomes
        // "12"; it does nothing when the field is empty.
        int len = mNumberView.length();
        if (len > 0) {
            mNumberView.getText().delete(len - 1, len);
        }
    }

    private void reset() {
        Log.v(LOG_TAG, "reset() called");

        // Called only after a successful lookup.
        mNumberView.setText("");
    }

    private void processNumber() {
        final String currentValue = mNumberView.getText().toString();

        Log.v(LOG_TAG, "processNumber() called: mCurrentValue=[%s]", currentValue);

        // An empty entry sends no request.
        if (TextUtils.isEmpty(currentValue)) {
            // Nothing was entered
            return;
        }

        // The entry is sent exactly as typed, dots included, without parsing; the result comes
        // back through mCanisterListener.
        mMuseumActivity.requestNumpad(mParentUuid, currentValue, true);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any id not listed here is ignored.
            switch (v.getId()) {
                case R.id.museum_numpad_clear:
                    clear();
                    break;
                case R.id.museum_numpad_dot:
                    append(".");
                    break;
                case R.id.museum_numpad_1:
                    append("1");
                    break;
                case R.id.museum_numpad_2:
                    append("2");
                    break;
                case R.id.museum_numpad_3:
                    append("3");
                    break;
                case R.id.museum_numpad_4:
                    append("4");
                    break;
                case R.id.museum_numpad_5:
                    append("5");
                    break;
                case R.id.museum_numpad_6:
                    append("6");
                    break;
                case R.id.museum_numpad_7:
                    append("7");
                    break;
                case R.id.museum_numpad_8:
                    append("8");
                    break;
                case R.id.museum_numpad_9:
                    append("9");
                    break;
                case R.id.museum_numpad_zero:
                    append("0");
                    break;
                case R.id.museum_numpad_go:
                    processNumber();
                    break;
            }
        }
    };

    private ICanisterListener mCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);

            // Invalidates the canister as soon as the listener attaches, the same call made after
            // each handled result below.
            canister.invalidate(null);
        }

        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle extras) {
            super.onCanisterLoading(canister, loading, extras);

            // Progress is only ever shown here; the error and empty paths hide it, and the success
            // path dismisses the dialog instead.
            if (loading) {
                mProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);

            // The cast holds because this listener is only registered as a numpad canister
            // listener.
            MuseumCanisterFragment.MuseumNumpadCanister numpadCanister = (MuseumCanisterFragment.MuseumNumpadCanister) canister;

            MTGObjectExError error = numpadCanister.getError();

            if (error != null) {

                // Some error occurred
                if (error.getErrorSource() == 7) {

                    switch (error.getTankerError().getErrorCode()) {

                        case 1:
                        case 2:
                            Toast.makeText(getActivity(), R.string.explore_error_no_connection_title, Toast.LENGTH_LONG).show();

                            break;

                        case 4:
                            Toast.makeText(getActivity(), R.string.no_such_exhibit, Toast.LENGTH_LONG).show();

                            break;

                        case 6:
                            Toast.makeText(getActivity(), R.string.explore_error_connection_timeout_title, Toast.LENGTH_LONG).show();

                            break;

                        default:
                            Toast.makeText(getActivity(), R.string.explore_error_unexpected_error_title, Toast.LENGTH_LONG).show();

                            break;
                    }

                } else {
                    // Any other error source gets the generic message.
                    Toast.makeText(getActivity(), R.string.explore_error_unexpected_error_title, Toast.LENGTH_LONG).show();
                }

                // After an error the canister is invalidated and the dialog stays open with the
                // entry kept, so the user can correct it and press Go again.
                numpadCanister.invalidate(null);
                mProgress.setVisibility(View.INVISIBLE);

                return;

            }

            IDataRoot root = numpadCanister.getData();

            // A null root or an empty list counts as no such exhibit; unlike the error path, the
            // canister is not invalidated here.
            if (root == null || root.getListSize() == 0) {
                Toast.makeText(getActivity(), R.string.no_such_exhibit, Toast.LENGTH_LONG).show();
                mProgress.setVisibility(View.INVISIBLE);
                return;
            }

            // Only the first element is used, and any further matches are ignored.
            Model1_2 model1_2 = Models.ensureModel(root.getModel(), Model1_2.class);
            IMTGObject mtgObject = model1_2.getMTGObject(root.getListElement(JsonElement.class, 0));

            // The steps run in order: invalidate, clear the entry, open the item while the dialog
            // is still attached, and dismiss last.
            numpadCanister.invalidate(null);

            reset();

            mMuseumActivity.showItem(mtgObject, "Numpad");

            // Dismissing itself
            dismiss();
        }
    };
}
