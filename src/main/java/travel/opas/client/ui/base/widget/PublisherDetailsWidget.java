/*
 * Shows a publisher's name and logo in child views that must already exist in the layout under the
 * looked-up ids, and reports taps on the publisher area to a listener. enable fills those views,
 * installs the click handler and makes the widget visible. setListener may be called before or
 * after enable, because the listener field is read only when a tap happens.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tellevik.core2.v1_2.IPublisher;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

public class PublisherDetailsWidget extends LinearLayout {

    private PublisherDetailsWidgetListener mPublisherDetailsWidgetListener;

    public PublisherDetailsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enable(String objectId, IPublisher publisher) {
        TextView name = (TextView) findViewById(R.id.pt_details_cp_name);
        name.setText(publisher.getName());

        String logoPath = publisher.getLogo();
        NetworkImageView logo = (NetworkImageView) findViewById(android.R.id.icon);
        // Without a logo path, a bundled placeholder image is shown instead of loading one from
        // the network.
        if (logoPath != null) {
            logo.setImagePath(new NetworkImagePath(logoPath, publisher.getCpUuid(), false, "png"), 0);
        } else {
            logo.setImageResource(R.drawable.img_cp_logo_stub);
        }

        // Calling enable again replaces this click listener rather than adding another.
        findViewById(R.id.pt_details_cp_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (mPublisherDetailsWidgetListener != null) {
                    mPublisherDetailsWidgetListener.onPublisherDetailsWidgetClick();
                }
            }
        });

        setVisibility(VISIBLE);
    }

    public void setListener(PublisherDetailsWidgetListener listener) {
        mPublisherDetailsWidgetListener = listener;
    }

    public interface PublisherDetailsWidgetListener {
        void onPublisherDetailsWidgetClick();
    }

}
