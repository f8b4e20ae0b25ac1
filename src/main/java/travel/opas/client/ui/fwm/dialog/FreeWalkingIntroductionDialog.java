/*
 * Shows a three-page introduction in a ViewPager inside a dialog owned by a parent fragment. The
 * request code that createInstance stores is reported to the parent fragment's onActivityResult:
 * RESULT_OK when the button is pressed on or after the last page, RESULT_CANCELED when the dialog
 * is cancelled. The page listener records that the last page was reached and relabels the button.
 * That page lists the chosen languages, which are refreshed on resume so that a change made in the
 * languages screen it opens appears on return.
 */
package travel.opas.client.ui.fwm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.tellevik.framework.utils.StringUtils;

import travel.opas.client.R;
import travel.opas.client.ui.LanguagesActivity;
import travel.opas.client.util.PreferencesHelper;

public class FreeWalkingIntroductionDialog extends DialogFragment {
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TextView mNextButton;
    private TextView mLanguages;

    /**
     * Set once the last page is selected and never cleared, so from then on the button finishes
     * the dialog even if the user swipes back.
     */
    private boolean mLastPageShown;

    /**
     * The request code is kept in the arguments, so it is still there when the fragment is
     * recreated. The dialog must be shown as a child fragment, because results go to
     * getParentFragment().
     */
    public static FreeWalkingIntroductionDialog createInstance(int requestCode) {
        FreeWalkingIntroductionDialog dialog = new FreeWalkingIntroductionDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("request_code", requestCode);
        dialog.setArguments(arguments);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FreeWalking_IntroDialog);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getParentFragment().onActivityResult(getArguments().getInt("request_code"), Activity.RESULT_CANCELED, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.dialog_fwm_how_it_works, container, false);
        mPagerAdapter = new DialogPageAdapter(inflater);
        mViewPager = (ViewPager) parent.findViewById(R.id.vp_content);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        
        mNextButton = (TextView) parent.findViewById(R.id.ll_next);
        mNextButton.setOnClickListener(mOnClickListener);
        return parent;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	// Removing the listener and adapter lets the pager release its pages and stops page
    	// callbacks after the view is gone.
    	if (mViewPager != null) {
    		mViewPager.removeOnPageChangeListener(mPageChangeListener);
    		mViewPager.setAdapter(null);
    		mViewPager = null;
    	}
    	
    	mPagerAdapter = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches do not cancel the dialog, so only an explicit cancel, such as the back
        // key, reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // mLanguages is only set once the third page has been instantiated, so nothing is updated
        // before that.
        if (mLanguages != null) {
            mLanguages.setText(getLanguages());
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                
                case R.id.ll_next:
                    int currentItem = mViewPager.getCurrentItem();
                    // With a count of 3, the button moves from page 0 to 1 and from 1 to 2. On
                    // page 2, or once it has been shown, it reports RESULT_OK and dismisses.
                    if (!mLastPageShown && currentItem < mPagerAdapter.getCount() - 1) {
                        mViewPager.setCurrentItem(currentItem + 1);
                    } else {
                        getParentFragment().onActivityResult(getArguments().getInt("request_code"), Activity.RESULT_OK, null);
                        dismiss();
                    }
                    break;
                    
                // Handles the languages control on the last page by opening the language settings;
                // onResume refreshes the label when the user returns.
                case 2131362187:
                	startActivity(LanguagesActivity.getLaunchIntentToChangeLanguages(getContext()));
                	break;
            }
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Fires only for position getCount() - 1, which is 2; the label is not changed back
            // when the user leaves that page.
            if (position == mPagerAdapter.getCount() - 1) {
                mLastPageShown = true;
                mNextButton.setText(R.string.got_it);
            }
        }
    };

    private class DialogPageAdapter extends PagerAdapter {

        private LayoutInflater mInflater;

        /* package */DialogPageAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Positions outside 0 to 2 give a null view, and nothing is added to the container.
            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.dialog_fwm_introduction, container, false);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.dialog_fwm_more_stories, container, false);
                    break;
                case 2:
                    view = mInflater.inflate(R.layout.dialog_fwm_startautoplay, container, false);
                    // The third page stores its TextView in the dialog field so onResume can
                    // update it, and routes its languages click to the shared click listener.
                    mLanguages = (TextView) view.findViewById(R.id.tv_languages);
                    mLanguages.setText(getLanguages());
                    view.findViewById(2131362187).setOnClickListener(mOnClickListener);
                    break;
            }
            if (view != null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    private String getLanguages() {
        return StringUtils.getLanguagesString(PreferencesHelper.getInstance(getContext()).getLanguages());
    }

}
