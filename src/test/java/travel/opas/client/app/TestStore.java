package travel.opas.client.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app store's part of the test device: its billing service (the stand-in InAppBillingService of stubs/java)
 * answers the bind action in the store's package, as the package manager resolves it, and the binds a device routes to
 * it reach its binder: the billing library's (to the component it resolved) and GooglePlayBillingServiceClient's
 * (action and package). Robolectric resolves and routes no bind by itself. The store's package itself is not
 * installed: the Play services check keeps its answer for a device without them.
 */
public final class TestStore {
    private static final String PACKAGE = "com.android.vending";
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private TestStore() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(PACKAGE, InAppBillingService.class.getName());
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = PACKAGE;
        resolved.serviceInfo.name = service.getClassName();
        resolved.serviceInfo.applicationInfo = new ApplicationInfo();
        resolved.serviceInfo.applicationInfo.packageName = PACKAGE;
        Intent bind = new Intent(BIND).setPackage(PACKAGE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);

        InAppBillingService.requests.clear();
        IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(service), service, binder);
    }
}
