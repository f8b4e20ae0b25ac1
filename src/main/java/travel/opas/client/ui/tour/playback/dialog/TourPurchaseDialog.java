/*
 * Shows a purchase prompt for the tour loaded in the host outdoor playback activity. It reports
 * the user's choice to the target fragment through onActivityResult, using the request code given
 * to createInstance. onAttach keeps the host as IOutdoorPlaybackActivity, and onCreateDialog reads
 * the tour from it to fill the icon, title, category and buy label. When the tour is already being
 * purchased, the buy button opens a separate "being processed" dialog and sends no result.
 */
package travel.opas.client.ui.tour.playback.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPurchase;

import travel.opas.client.R;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.ui.purchase.PurchaseIsBeingCompletedDialogKt;
import travel.opas.client.util.IMTGObjectUtils;

public class TourPurchaseDialog extends DialogFragment {
    private IOutdoorPlaybackActivity<ITourPlaybackBinder> mOutdoorTourActivity;

    /**
     * The target fragment and request code are stored with setTargetFragment. Both dialog buttons
     * later reply to that fragment through getTargetRequestCode.
     */
    public static TourPurchaseDialog createInstance(final Fragment parent, int requestCode) {
        TourPurchaseDialog tourPurchaseDialog = new TourPurchaseDialog();
        tourPurchaseDialog.setTargetFragment(parent, requestCode);
        return tourPurchaseDialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // IOutdoorPlaybackActivity. onCreateDialog reads the tour through this field.
        mOutdoorTourActivity = (IOutdoorPlaybackActivity<ITourPlaybackBinder>) activity;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tour_purchase, null);

        NetworkImageView iconView = rootView.findViewById(android.R.id.icon);
        TextView categoryView = rootView.findViewById(R.id.category);
        TextView titleView = rootView.findViewById(android.R.id.title);
        View btnCancel = rootView.findViewById(R.id.btn_cancel);
        TextView btnBuy = rootView.findViewById(R.id.btn_buy);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The dialog is dismissed first, then RESULT_CANCELED is sent with no data intent.
                dismiss();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        IMTGObject tour = mOutdoorTourActivity.getOutdoorObject();
        if (tour != null) {
            IPurchase purchase = tour.getPurchase();
            // A purchase in progress replaces the price with a processing label. Clicking it shows
            // the progress dialog in the parent fragment manager and closes this one without
            // calling the target fragment.
            if (tour.isBeingPurchased()) {
                btnBuy.setText(getString(R.string.purchase_processing));
                btnBuy.setOnClickListener(v -> {
                    PurchaseIsBeingCompletedDialogKt.showPurchaseIsBeingProcessDialog(getParentFragmentManager());
                    dismiss();
                });
            } else {
                // The currency symbol and the price are joined with no separator, and that single
                // string is the format argument of tour_buy_for.
                btnBuy.setText(getString(R.string.tour_buy_for, PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency()) + purchase.getPrice()));
                btnBuy.setOnClickListener(v -> {
                    dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                });
            }
            IContent iContent = tour.getFirstContent();
            if (iContent != null) {
                titleView.setText(iContent.getTitle());
                IMedia iMedia = iContent.getFirstImage();
                if (iMedia != null) {
                    // The image path pairs the first image's uuid with the uuid of the tour's
                    // content provider.
                    final NetworkImagePath imagePath = new NetworkImagePath(iMedia.getUuid(), tour.getContentProvider().getUuid());
                    iconView.setImagePath(imagePath, 0L);
                }
            }
            categoryView.setText(IMTGObjectUtils.getNameByTourCategory(tour.getCategory()));
        } else {
            // With no tour the dialog dismisses itself, but a dialog with the unfilled layout is
            // still built and returned below.
            dismiss();
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .create();

        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
