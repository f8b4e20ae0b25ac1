/*
 * Headless host that creates the consent canister in onAddCanister and issues its first request
 * only on a fresh start. Nothing is saved, so after recreation the canister is rebuilt empty and
 * waits for an explicit request.
 */
package travel.opas.client.ui.feature.ad;

import android.os.Bundle;

import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.ui.CanisterFragment;

public class UserConsentCanisterFragment extends CanisterFragment implements IRequestable {
   private static final String CANISTER_TAG_USER_CONSENT = "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT";

   private UserConsentCanister mCanister;

   public static UserConsentCanisterFragment getInstance() {
      return new UserConsentCanisterFragment();
   }

   @Override
   protected void onAddCanister(Bundle savedInstanceState) {
      super.onAddCanister(savedInstanceState);
      addCanister(mCanister = new UserConsentCanister(CANISTER_TAG_USER_CONSENT, "user_consent_canister_fragment", null));
      if (savedInstanceState == null) {
         request(null);
      }
   }

   @Override
   public void request(Bundle extras) {
      // Ignores requests made before onAddCanister has created the canister.
      if (mCanister != null) {
         mCanister.request(extras);
      }
   }
}
