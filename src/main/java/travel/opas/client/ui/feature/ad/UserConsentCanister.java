/*
 * Canister holding the ad consent status, fed by a UserConsentPump that is built with the same tag
 * and title and attached during construction.
 */
package travel.opas.client.ui.feature.ad;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.consent.ConsentStatus;

import org.tellevik.framework.data.Canister;

public class UserConsentCanister extends Canister<ConsentStatus, Void> {

   public UserConsentCanister(@NonNull String tag, @Nullable String title, Bundle extras) {
      super(tag, title, extras);
      applyPump(new UserConsentPump(tag, title));
   }
}
