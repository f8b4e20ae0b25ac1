/*
 * Canister for ad-free nudge data whose data survives recreation: toBundle adds the current data
 * under EXTRA_DATA to the base bundle, and the constructor reads it back before attaching an
 * AdFreeNudgePump.
 */
package travel.opas.client.ui.feature.ad_free;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.tellevik.framework.data.Canister;

public class AdFreeNudgeCanister extends Canister<AdFreeNudgeData, Void> {
   private static final String EXTRA_DATA = "extra_data";

   AdFreeNudgeCanister(@NonNull String canisterTag, @Nullable String title, @Nullable Bundle bundle) {
      super(canisterTag, title, bundle);
      if (bundle != null) {
         setData(bundle.getParcelable(EXTRA_DATA));
      }
      applyPump(new AdFreeNudgePump(canisterTag, title));

   }

   @Override
   public Bundle toBundle() {
      Bundle bundle = super.toBundle();
      bundle.putParcelable(EXTRA_DATA, getData());
      return bundle;
   }
}
