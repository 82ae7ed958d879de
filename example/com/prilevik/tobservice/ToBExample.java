/*
 * Drives a Robolectric run of the service's bind cycle. It registers a ToBService under its
 * component name with the shadow application and binds through the ToBServiceHelper singleton. The
 * bind callback then calls useService on the proxy. Each step idles the main looper so that work
 * posted to it runs before state is printed. Later steps feed marker events into the service and
 * call die on it after a replacement is registered for the same component. The run ends by
 * unbinding and printing how many connections the shadow recorded as unbound.
 */
package com.prilevik.tobservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;

import com.prilevik.tobservice.interfaces.IToBServiceProxy;
import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.SystemPermission;
import com.prilevik.tobservice.service.ToBService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The ToB library's example: an app binds with ToBServiceHelper and, once bound, makes each proxy
 * call and prints the results. The host's part (Android handing the service's binder to the
 * connection, the service's process dying and being restarted) is done here on the stand-in.
 * Run: mvn -q -o test -Dtest=ToBExample
 */
@RunWith(RobolectricTestRunner.class)
public class ToBExample {
    /**
     * Key the shadow application uses to hand out a service on bindService; both the first and the
     * replacement registration use it, so a bind made after the death reaches the new instance.
     */
    private static final ComponentName TOB_SERVICE = new ComponentName("com.prilevik.tobservice",
            "com.prilevik.tobservice.service.ToBService");

    // the app's part
    static void useService() throws RemoteException {
        // Called only from the bind callback when bound is true, so the helper's binder is cast to
        // the proxy interface without a null check.
        IToBServiceProxy proxy = (IToBServiceProxy) ToBServiceHelper.getInstance().getServiceBinder();
        System.out.println("  getServiceBinder: " + proxy);
        ServiceVersion version = proxy.pbsGetServiceVersionLocked();
        System.out.println("  pbsGetServiceVersionLocked: " + version.toContent());
        // Results here arrive through the lambdas rather than as return values, so their printed
        // order depends on when the service invokes them.
        proxy.pbsSetIPD(63.5f, code -> System.out.println("  pbsSetIPD(63.5) callback: " + code));
        proxy.pbsRequestSystemPermissionAsync(new SystemPermission("android.permission.WRITE_SECURE_SETTINGS"),
                false, granted -> System.out.println("  pbsRequestSystemPermissionAsync callback: " + granted));
        System.out.println("  gotoSeeThroughFloorSetting(2): " + proxy.gotoSeeThroughFloorSetting(2));
        System.out.println("  setPicoCastMediaFormat(1920x1080, 8000000): "
                + proxy.setPicoCastMediaFormat(new PicoCastMediaFormat(1920, 1080, 8000000), 0));
        System.out.println("  setMarkerInfoCallback: " + proxy.setMarkerInfoCallback(markers ->
                Arrays.stream(markers).forEach(m -> System.out.println("  marker callback: " + m.toContent()))));
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // Stops unbindService from also calling onServiceDisconnected, so the final unbind does
        // not run the connection's disconnect path.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        ToBService service = new ToBService();
        host.setComponentNameAndServiceForBindService(TOB_SERVICE, service);

        System.out.println("> bindTobService");
        ToBServiceHelper.getInstance().bindTobService(app, bound -> {
            System.out.println("  bind callback: " + bound);
            if (bound) {
                try {
                    useService();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Robolectric posts onServiceConnected to the main looper; idling it runs the bind
        // callback and therefore useService, and nothing is connected before this line.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  service state: " + service);

        System.out.println("> the headset detects two markers");
        service.markersDetected(new MarkerInfo(7, 0.5f, 1.2f, -2f), new MarkerInfo(9, -1f, 1.1f, -3f));
        // The proxy is fetched afresh from the helper instead of reusing the one from useService.
        System.out.println("> clearIPDCatch(0): " + ((IToBServiceProxy) ToBServiceHelper.getInstance()
                .getServiceBinder()).clearIPDCatch(0));
        System.out.println("  service state: " + service);

        System.out.println("> the service's process dies; Android restarts it");
        ToBService restarted = new ToBService();
        // Registered before die is called, so that any bind made in reaction to the death gets
        // this new instance instead of the dead one.
        host.setComponentNameAndServiceForBindService(TOB_SERVICE, restarted);
        service.die();
        System.out.println("  getServiceBinder on the dead binder: " + ToBServiceHelper.getInstance().getServiceBinder());
        // Runs any reconnect work posted after the death before the restarted service's state is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  restarted service state: " + restarted);

        System.out.println("> unBindTobService");
        ToBServiceHelper.getInstance().unBindTobService(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records each connection passed to unbindService, so this count shows what
        // unBindTobService actually released.
        System.out.println("  unbound connections: " + host.getUnboundServiceConnections().size());
    }
}
