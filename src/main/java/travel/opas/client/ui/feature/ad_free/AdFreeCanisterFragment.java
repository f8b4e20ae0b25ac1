/*
 * Headless host for the ad-free nudge canister that keeps its data across recreation.
 * onSaveInstanceState stores the canister's bundle under EXTRA_CANISTER, and onAddCanister passes
 * it back to the new canister. Only a fresh start issues the first request, so restored data is
 * reused instead of reloaded.
 */
package travel.opas.client.ui.feature.ad_free;

import android.os.Bundle;

import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.ui.CanisterFragment;

public class AdFreeCanisterFragment extends CanisterFragment implements IRequestable {
   private static final String CANISTER_TAG_ADD_FREE = "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE";
   private static final String EXTRA_CANISTER = "AdFreeCanisterFragment#EXTRA_CANISTER";

   private AdFreeNudgeCanister mCanister;

   public static AdFreeCanisterFragment getInstance() {
      return new AdFreeCanisterFragment();
   }

   @Override
   protected void onAddCanister(Bundle savedInstanceState) {
      super.onAddCanister(savedInstanceState);
      // The saved bundle is null on a fresh start, so the canister begins empty.
      addCanister(mCanister = new AdFreeNudgeCanister(CANISTER_TAG_ADD_FREE, "ad_free_canister_fragment", savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_CANISTER) : null));
      if (savedInstanceState == null) {
         request(null);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
   }

   @Override
   public void request(Bundle extras) {
      if (mCanister != null) {
         mCanister.request(extras);
      }
   }
}
