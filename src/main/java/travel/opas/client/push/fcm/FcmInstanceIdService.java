/*
 * Reacts to a Firebase instance token refresh by storing the current instance id and push
 * registration token in preferences, and only after both are written calls PushInstallation.save.
 */
package travel.opas.client.push.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import travel.opas.client.push.PushInstallation;
import travel.opas.client.util.PreferencesHelper;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        PreferencesHelper.getInstance(this).setInstanceId(instanceId.getId());
        PreferencesHelper.getInstance(this).setPushRegistrationToken(instanceId.getToken());
        PushInstallation.save(this);
    }
}
