/*
 * Builds the ad consent dialog, which offers personalized ads, non-personalized ads or removing
 * ads. createInstance stores the optional nudge data and a request code in the arguments, and the
 * remove-ads button reads them back when clicked. The two consent buttons save their choice
 * through ConsentInformation. Every button then notifies the host activity, if it implements
 * IDialogListener, through doPositiveClick with the same tag, and closes the dialog.
 */
package travel.opas.client.ui.feature.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;

import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails;
import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;
import travel.opas.client.ui.ad_free.AdFreeNudgeActivity;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;

public class UserConsentDialogFragment extends DialogFragment {
   private static final String EXTRA_AD_FREE_NUDGE_DATA = "extra_ad_free_nudge_data";
   private static final String EXTRA_REQUEST_CODE = "extra_request_code";
   private static final String USER_CONSENT_DIALOG_FRAGMENT_TAG = "user_consent_dialog_fragment_tag";

   /**
    * Keeping the nudge data and request code in the arguments rather than in fields lets them
    * survive fragment recreation.
    */
   @NonNull
   public static UserConsentDialogFragment createInstance(@Nullable AdFreeNudgeData adFreeNudgeData, int requestCode, boolean cancelableValue) {
      UserConsentDialogFragment userConsentDialogFragment = new UserConsentDialogFragment();

      Bundle args = new Bundle();
      args.putParcelable(EXTRA_AD_FREE_NUDGE_DATA, adFreeNudgeData);
      args.putInt(EXTRA_REQUEST_CODE, requestCode);
      userConsentDialogFragment.setArguments(args);

      // Cancelable is set on the fragment, so it decides whether back presses and outside touches
      // can close the dialog without any button being pressed.
      userConsentDialogFragment.setCancelable(cancelableValue);

      return userConsentDialogFragment;
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
      Context context = getContext();
      if (context != null) {
         View view = LayoutInflater.from(context).inflate(R.layout.dialog_user_consent, null, false);

         // A missing view id leaves that button without a handler rather than failing.
         View buttonPersonalized = view.findViewById(R.id.button_ads_personalized);
         if (buttonPersonalized != null) {
            buttonPersonalized.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The choice is saved before the listener is notified, so the host sees the new
                  // status when doPositiveClick runs.
                  ConsentInformation.getInstance(v.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);

                  FragmentActivity activity = getActivity();
                  // All three buttons send the same tag, so the listener learns only that the
                  // dialog was answered, not which option was picked.
                  if (activity instanceof IDialogListener) {
                     ((IDialogListener) activity).doPositiveClick(USER_CONSENT_DIALOG_FRAGMENT_TAG);
                  }
                  dismiss();
               }
            });
         }

         View buttonNonPersonalized = view.findViewById(R.id.button_ads_non_personalized);
         if (buttonNonPersonalized != null) {
            buttonNonPersonalized.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  ConsentInformation.getInstance(v.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                  FragmentActivity activity = getActivity();
                  if (activity instanceof IDialogListener) {
                     ((IDialogListener) activity).doPositiveClick(USER_CONSENT_DIALOG_FRAGMENT_TAG);
                  }
                  dismiss();
               }
            });
         }

         View buttonRemoveAds = view.findViewById(R.id.button_ads_remove_ads);
         if (buttonRemoveAds != null) {
            buttonRemoveAds.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  FragmentActivity activity = getActivity();

                  Bundle arguments = getArguments();
                  AdFreeNudgeData adFreeNudgeData = arguments != null ? arguments.getParcelable(EXTRA_AD_FREE_NUDGE_DATA) : null;
                  // A missing request code defaults to -1, which falls into the plain
                  // startActivity branch below.
                  int requestCode = arguments != null ? arguments.getInt(EXTRA_REQUEST_CODE, -1) : -1;
                  // The nudge screen opens only when the data holds exactly four products;
                  // otherwise this button sets no consent status and just notifies and dismisses.
                  if (adFreeNudgeData != null && adFreeNudgeData.mProducts != null && adFreeNudgeData.mProducts.size() == 4) {
                     Intent intent = AdFreeNudgeActivity.getLaunchIntent(v.getContext(), new ArrayList<>(adFreeNudgeData.mProducts));
                     if (activity != null) {
                        // A positive code starts the nudge for a result, e.g. 7 comes back to
                        // onActivityResult with 7; 0 or the default -1 starts it without one.
                        if (requestCode > 0) {
                           activity.startActivityForResult(intent, requestCode);
                        } else {
                           activity.startActivity(intent);
                        }
                     }
                  }
                  if (activity instanceof IDialogListener) {
                     ((IDialogListener) activity).doPositiveClick(USER_CONSENT_DIALOG_FRAGMENT_TAG);
                  }
                  dismiss();
               }
            });
         }

         TextView description = (TextView) view.findViewById(R.id.description);
         if (description != null) {
            // The app name fills the resource's format argument, and the result is parsed as HTML
            // so its markup and links render.
            String html = context.getString(R.string.ad_mob_user_consent_use_data_description, context.getString(R.string.app_name));
            description.setText(Html.fromHtml(html));
            // LinkMovementMethod makes the links in the text respond to taps.
            description.setMovementMethod(LinkMovementMethod.getInstance());
         }

         AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(view)
            .create();
         // This must happen before the dialog is shown, because window features can't be requested
         // once content has been set.
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

         return dialog;
      }
      return null;
   }
}
