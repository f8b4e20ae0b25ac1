/*
 * Pump that reads the consent status stored by the consent library and hands it to its canister.
 * The context is held only between attachContext and detachContext. A request made while detached
 * does nothing; otherwise it signals loading and then delivers the current status at once.
 */
package travel.opas.client.ui.feature.ad;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.tellevik.framework.data.pump.APump;

public class UserConsentPump extends APump<ConsentStatus, Void> {
   private Context context = null;

   UserConsentPump(@NonNull String canisterTag, @Nullable String title) {
      super(canisterTag, title);
   }

   @Override
   public void attachContext(@NonNull Context context) {
      this.context = context;
   }

   @Override
   public void detachContext() {
      this.context = null;
   }

   @Override
   public void request(@Nullable Bundle extras) {
      if (context != null) {
         notifyOnLoading(true, extras);
         notifyOnUpdate(ConsentInformation.getInstance(context).getConsentStatus(), extras);
      }
   }

   @Override
   public void cancelRequest() {
   }
}
