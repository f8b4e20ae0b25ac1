/*
 * Reuses the publisher screen but opens the details fragment through the selected-tag extra, with
 * no language extra, so the factory gets a null language.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import travel.opas.client.R;

public class PublisherDetailsActivity extends PublisherActivity {
	public static Intent getLaunchIntent(Context context, String mtgObjectUuid) {
		Intent intent = new Intent(context, PublisherDetailsActivity.class);
		intent.putExtra("travel.opas.client.extra.UUID", mtgObjectUuid);
		intent.putExtra(EXTRA_SELECTED_FRAGMENT_TAG, "travel.opas.client.ui.publisher.details.PublisherDetailsFragment");
		return intent;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set after super.onCreate so it replaces the profile title set there.
		setTitle(R.string.publisher_details_title);
	}
}
