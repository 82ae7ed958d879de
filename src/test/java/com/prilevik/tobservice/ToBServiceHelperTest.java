/*
 * Robolectric tests of ToBServiceHelper's binding to ToBService and of the proxy built on it.
 * Setup registers a ToBService for the component and binds, collecting each connection result in
 * the same list the proxy callbacks feed. The tests check the binder through a death and rebind
 * and then an unbind. They also check that proxy calls change the service's state and return its
 * answers, and that a service answering every call as unsupported turns into status codes, false
 * or null.
 */
package com.prilevik.tobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.prilevik.tobservice.impl.ToBServiceProxyImpl;
import com.prilevik.tobservice.interfaces.IToBService;
import com.prilevik.tobservice.interfaces.IToBServiceProxy;
import com.prilevik.tobservice.message.MessageConstant;
import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.SystemPermission;
import com.prilevik.tobservice.service.ToBService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToBServiceHelperTest {
    private static final ComponentName COMPONENT = new ComponentName("com.prilevik.tobservice",
            "com.prilevik.tobservice.service.ToBService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    /**
     * The shared instance, unlike the never-bound one the first test builds through the private
     * constructor.
     */
    private final ToBServiceHelper helper = ToBServiceHelper.getInstance();
    private final ToBService service = new ToBService();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void bind() {
        // With this off, unbinding does not call onServiceDisconnected, so only the death path
        // adds a false result.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        host.setComponentNameAndServiceForBindService(COMPONENT, service);
        helper.bindTobService(app, results::add);
        // The connection callback is delivered on the main looper, so the binder exists only after
        // this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindsRebindsAfterDeathAndUnbinds() throws Exception {
        java.lang.reflect.Constructor<ToBServiceHelper> unbound = ToBServiceHelper.class.getDeclaredConstructor();
        unbound.setAccessible(true);
        assertNull(unbound.newInstance().getServiceBinder()); // not connected yet
        assertSame(service, helper.getServiceBinder().asBinder());
        // The replacement is registered before the first service dies, so the rebind that follows
        // the death gets the new one.
        ToBService restarted = new ToBService();
        host.setComponentNameAndServiceForBindService(COMPONENT, restarted);
        service.die();
        // The binder is expected to be cleared at once on death, before any looper run.
        assertNull(helper.getServiceBinder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, results.get(results.size() - 1));
        assertTrue(results.contains(false));
        assertSame(restarted, helper.getServiceBinder().asBinder());
        helper.unBindTobService(app);
        // Unbinding must pass the same connection object that was bound.
        assertTrue(host.getUnboundServiceConnections().contains(helper.conn));
    }

    @Test
    public void proxyCallsReachTheServiceAndReturnItsAnswers() throws Exception {
        IToBServiceProxy proxy = (IToBServiceProxy) helper.getServiceBinder();
        proxy.pbsSetIPD(64f, results::add);
        assertEquals(0, proxy.clearIPDCatch(0));
        proxy.pbsSetIPD(63.5f, results::add);
        proxy.pbsRequestSystemPermissionAsync(new SystemPermission("p.A"), false, results::add);
        assertEquals(0, proxy.gotoSeeThroughFloorSetting(2));
        assertEquals(0, proxy.setPicoCastMediaFormat(new PicoCastMediaFormat(1280, 720, 4000000), 0));
        assertEquals(0, proxy.setMarkerInfoCallback(markers -> results.add(markers[1].toContent().toString())));
        service.markersDetected(new MarkerInfo(1, 0, 0, 0), new MarkerInfo(2, 1, 2, 3));
        // The first true comes from the connection in setup. The two 0s are the statuses of both
        // IPD calls, the true is the permission answer, and the JSON is the second marker passed
        // to markersDetected.
        assertEquals("[true, 0, 0, true, {\"id\":2,\"x\":1.0,\"y\":2.0,\"z\":3.0}]", results.toString());
        assertEquals("{\"versionName\":\"1.0.0\",\"versionCode\":1}",
                proxy.pbsGetServiceVersionLocked().toContent().toString());
        // The service keeps only the last IPD set, so 63.5 replaced 64.
        assertEquals("ipd=63.5 seeThroughFloor=2 castMediaFormat={\"width\":1280,\"height\":720,\"bitrate\":4000000}"
                + " grantedPermissions=[p.A] markerCallback=true", service.toString());
    }

    @Test
    public void unsupportedAnswersBecomeTheStatusCode() throws Exception {
        // Answers every call with an unsupported bundle naming the method that was asked for.
        IToBService older = new IToBService.Stub() {
            @Override
            public Bundle call(Bundle request) {
                return MessageConstant.unSupportedBundle(request.getString(MessageConstant.METHOD));
            }
        };
        IToBServiceProxy proxy = new ToBServiceProxyImpl(older);
        proxy.pbsSetIPD(63.5f, results::add);
        proxy.pbsRequestSystemPermissionAsync(new SystemPermission("p.A"), false, results::add);
        // After the connection's true, the IPD callback gets -1 and the permission callback gets
        // false.
        assertEquals("[true, -1, false]", results.toString());
        assertEquals(MessageConstant.ERROR_CODE_UNSUPPORTED, proxy.gotoSeeThroughFloorSetting(2));
        assertNull(proxy.pbsGetServiceVersionLocked());
    }
}
