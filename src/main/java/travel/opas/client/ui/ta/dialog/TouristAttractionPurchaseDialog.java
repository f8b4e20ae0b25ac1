/*
 * Dialog offering to buy the current tour. It shows the tour's title, first image, category and a
 * buy button. The tour comes from the hosting activity, which must implement
 * IOutdoorTouristAttractionActivity. Close reports RESULT_CANCELED and buy reports RESULT_OK to
 * the parent fragment's onActivityResult, using the request code given to createInstance.
 */
package travel.opas.client.ui.ta.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPurchase;

import travel.opas.client.R;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.ta.IOutdoorTouristAttractionActivity;
import travel.opas.client.util.IMTGObjectUtils;

public class TouristAttractionPurchaseDialog extends DialogFragment {
    private IOutdoorTouristAttractionActivity mOutdoorTouristAttractionActivity;

    public static TouristAttractionPurchaseDialog createInstance(int requestCode) {
        TouristAttractionPurchaseDialog dialog = new TouristAttractionPurchaseDialog();
        // The target is null; setTargetFragment only carries requestCode for getTargetRequestCode.
        // Results go to getParentFragment, so the dialog has to be shown through a fragment's
        // child FragmentManager.
        dialog.setTargetFragment(null, requestCode);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the activity does not implement the interface.
        mOutdoorTouristAttractionActivity = (IOutdoorTouristAttractionActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ta_purchase, null);
        NetworkImageView icon = (NetworkImageView) view.findViewById(android.R.id.icon);
        TextView category = (TextView) view.findViewById(R.id.category);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        View close = view.findViewById(R.id.close_button);
        TextView buy = (TextView) view.findViewById(R.id.buy_button);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed before the parent is told, with no result data.
                getParentFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        IMTGObject tour = mOutdoorTouristAttractionActivity.getTour();
        IPurchase purchase = tour.getPurchase();
        // While a purchase is in progress the button shows processing text but still reports
        // RESULT_OK, like the normal branch; only the label differs.
        if (tour.isBeingPurchased()) {
            buy.setText(R.string.purchase_processing);
            buy.setOnClickListener((v) -> {
                dismiss();
                getParentFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            });
        } else {
            // The currency symbol and price are joined with no space and placed into tour_buy_for;
            // this branch needs a non-null purchase.
            buy.setText(getString(R.string.tour_buy_for, PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency()) + purchase.getPrice()));
            buy.setOnClickListener((v) -> {
                dismiss();
                getParentFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            });
        }
        IContent content = tour.getFirstContent();
        // Without content the title and icon keep their layout defaults; without a first image
        // only the icon does.
        if (content != null) {
            title.setText(content.getTitle());
            IMedia media = content.getFirstImage();
            if (media != null) {
                // The image is addressed by the media uuid together with the content provider's
                // uuid.
                icon.setImagePath(new NetworkImagePath(media.getUuid(),
                                tour.getContentProvider().getUuid()),
                        0L);
            }
        }

        category.setText(IMTGObjectUtils.getNameByTourCategory(tour.getCategory()));

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // Only outside touches are blocked; the close and buy buttons are the paths that send a
        // result to the parent.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
