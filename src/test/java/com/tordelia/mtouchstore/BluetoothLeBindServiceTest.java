/*
 * Each test builds BluetoothLeBindService with Robolectric and wraps its binder with across, so
 * asInterface finds no local object and returns a Proxy; every call is then parceled as between
 * processes. The callback records the name of each call it gets, in order, and init runs after it
 * is registered. A scan counts as running while the shadow LE scanner holds a callback, and
 * advertise delivers a scan record from an address with an RSSI. Idling the main looper runs
 * delayed work such as the rescan; HTTP answers come from ShopApi or from a test's own Answer
 * server.
 */
package com.tordelia.mtouchstore;

import static com.tordelia.mtouchstore.StartApp.KONG_PCB;
import static com.tordelia.mtouchstore.StartApp.advertise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Vibrator;

import com.tordelia.mtouchstore.Bluetooth.BluetoothLeBindService;
import com.sun.net.httpserver.HttpServer;
import com.tordelia.mtouchstore.Lib.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ShopApi;

/** Drives the service as a client in another process would: through IRemoteService's Proxy. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeBindServiceTest {
    /**
     * Most advertisements come from this address; other addresses show that readings from
     * different devices are kept apart.
     */
    private static final String BEACON = "0C:61:CF:00:01:01";
    private static final String ADD_DEVICE = Common.H_MAIN_PAGE + "?page=adddevice";

    /**
     * Call names in order, so tests check both the count and the order of callbacks.
     */
    private final List<String> calls = new ArrayList<>();
    private final IRemoteServiceCallback callback = new IRemoteServiceCallback.Stub() {
        @Override
        public void getInfoForTag() {
            calls.add("getInfoForTag");
        }

        @Override
        public void getTerminalInfo() {
            calls.add("getTerminalInfo");
        }
    };
    private IRemoteService service;

    /** The binder as another process sees it: calls arrive as transactions, with no local object. */
    private static IBinder across(IBinder binder) {
        // This binder has no attached interface, so queryLocalInterface returns null and
        // asInterface builds a Proxy; each transaction is replayed on the real binder.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        ShopApi.start();
        StartApp.phone();
        BluetoothLeBindService bound = Robolectric.buildService(BluetoothLeBindService.class).create().get();
        // Calls go from the Proxy through the wrapper into the service's Stub.
        service = IRemoteService.Stub.asInterface(across(bound.onBind(null)));
        service.registerCallback(callback);
        service.init();
    }

    private int scans() {
        // One registered scan callback means one scan is running.
        return shadowOf(StartApp.scanner()).getScanCallbacks().size();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void callsCrossTheBinderBothWays() throws Exception {
        // The callback crossed the binder yet comes back as the same object, because its binder
        // lives in this process.
        assertSame(callback, service.getCallback());
        // Wrapping the callback's binder with across sends this call through the callback's Proxy
        // and Stub.
        IRemoteServiceCallback.Stub.asInterface(across(callback.asBinder())).getInfoForTag();
        assertEquals(Arrays.asList("getInfoForTag"), calls);
        service.unregisterCallback(callback);
        assertNull(service.getCallback());
    }

    @Test
    public void startAndStopScanOnTheLeScannerWhileTheStateAllows() throws Exception {
        service.start();
        // A second start while scanning adds no second scan.
        service.start();
        assertEquals(1, scans());
        service.stop();
        assertEquals(0, scans());
        // State 1 blocks start; setting 0 allows it again.
        service.setScanningState(1);
        service.start();
        assertEquals(0, scans());
        service.setScanningState(0);
        service.start();
        assertEquals(1, scans());
    }

    @Test
    public void anOldModelScansAndTagsThroughTheAdapter() throws Exception {
        Common.old_model = true;
        // init is called again after old_model is set; the scan then goes through the adapter's
        // LeScanCallback instead of the LE scanner.
        service.init();
        service.start();
        assertEquals(0, scans());
        BluetoothAdapter.LeScanCallback leScan = shadowOf(StartApp.adapter()).getSingleLeScanCallback();
        leScan.onLeScan(StartApp.adapter().getRemoteDevice(BEACON), -20, KONG_PCB);
        // Two readings give a single tag, and the adapter scan is stopped after it.
        leScan.onLeScan(StartApp.adapter().getRemoteDevice(BEACON), -20, KONG_PCB);
        assertEquals(Arrays.asList("getInfoForTag"), calls);
        assertTrue(shadowOf(StartApp.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aKongBeaconTagsOnceWhenItsLastTwoReadingsPass() throws Exception {
        Common.modelRSSI = -60;
        service.start();
        byte[] otherServiceData = KONG_PCB.clone();
        otherServiceData[5] = 0x0F;
        // Each record here differs from the Kong head: another byte at index 5, a record without
        // service data, and a seven-byte copy; each is sent twice at -20 and none tags.
        for (byte[] record : new byte[][]{otherServiceData, {2, 1, 6}, Arrays.copyOf(KONG_PCB, 7)}) {
            advertise(BEACON, record, -20);
            advertise(BEACON, record, -20);
        }
        // -62 then -50 from another address, and a single -58 from the beacon, leave calls empty;
        // the beacon's next reading at -62 tags it.
        advertise("0C:61:CF:00:01:02", KONG_PCB, -62);
        advertise("0C:61:CF:00:01:02", KONG_PCB, -50);
        advertise(BEACON, KONG_PCB, -58);
        assertEquals(0, calls.size());

        advertise(BEACON, KONG_PCB, -62);
        assertEquals(Arrays.asList("getInfoForTag"), calls);
        // A tag stops the scan.
        assertEquals(0, scans());

        service.start();
        // Right after a tag, two strong readings don't tag again; once 500 ms have passed, one
        // more reading does.
        advertise(BEACON, KONG_PCB, -50);
        advertise(BEACON, KONG_PCB, -50);
        assertEquals(1, calls.size());
        idle(500);
        advertise(BEACON, KONG_PCB, -50);
        assertEquals(2, calls.size());

        // Without a callback, a beacon reading still stops the scan.
        service.unregisterCallback(callback);
        idle(500);
        service.start();
        advertise(BEACON, KONG_PCB, -50);
        assertEquals(0, scans());
    }

    /** Tags the beacon and waits out the rescan delay; answers whether scanning resumed. */
    private boolean tagResumesScan() throws Exception {
        service.start();
        advertise(BEACON, KONG_PCB, -20);
        advertise(BEACON, KONG_PCB, -20);
        assertEquals(0, scans());
        // 3500 ms outlasts the rescan delay, so a resumed scan has registered by now.
        idle(3500);
        return scans() == 1;
    }

    @Test
    public void scanningResumesAfterATagOnlyInFrontOnTheAddDevicePageAndNotAfterATypeTSuccess() throws Exception {
        // On the add-device page with the app in front the scan resumes; on another page it
        // doesn't.
        service.setWebUrl(ADD_DEVICE);
        assertTrue(tagResumesScan());
        service.setWebUrl(Common.H_MAIN_PAGE + "?page=order");
        assertFalse(tagResumesScan());

        service.setWebUrl(ADD_DEVICE);
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        Application app = RuntimeEnvironment.getApplication();
        // Another app's activity on top of the task list counts as the app not being in front.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(other));
        assertFalse(tagResumesScan());

        StartApp.phone();
        service.setMethod("POST");
        service.setUrl("https://api.shop-service.example/terminal");
        service.setTerminalType("T");
        // After a type "T" registration answer the next tag does not resume the scan, and the tag
        // after that does, so the effect covers a single tag.
        service.requestTerminalApi();
        assertFalse(tagResumesScan());
        assertTrue(tagResumesScan());
    }

    @Test
    public void checkDataAsksForTheTerminalOnlyWhenLoggedInOnTheAddDevicePage() throws Exception {
        service.setWebUrl(ADD_DEVICE);
        // Not logged in on the add-device page, then logged in on the main page: neither asks for
        // the terminal; only both together give getTerminalInfo and a 1000 ms vibration.
        service.checkData();
        service.setLoginFlag(true);
        service.setWebUrl(Common.H_MAIN_PAGE);
        service.checkData();
        assertEquals(0, calls.size());

        service.setWebUrl(ADD_DEVICE);
        service.checkData();
        assertEquals(Arrays.asList("getTerminalInfo"), calls);
        assertEquals(1000, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
        service.unregisterCallback(callback);
        // With no callback registered, checkData must not throw.
        service.checkData();
    }

    @Test
    public void eachRegistrationAnswerReachesTheMainActivity() throws Exception {
        service.start();
        // Tags this address, which the already_reg_device broadcast carries back as bluetoothId.
        advertise("0C:61:CF:00:01:03", KONG_PCB, -20);
        advertise("0C:61:CF:00:01:03", KONG_PCB, -20);
        service.setStoreIdx(3);
        service.setTerminalNumber(4);
        service.setMethod("PUT");
        service.setUrl("https://api.shop-service.example/terminal");
        // Five requests follow, the last to a server answering result false; together they yield
        // the four messages asserted below, in that order.
        service.requestTerminalApi();
        service.setMethod("POST");
        service.requestTerminalApi();
        service.requestTerminalApi();
        service.setUrl("https://api.shop-service.example/nowhere");
        service.requestTerminalApi();
        HttpServer notAuthenticated = Answer.local();
        Answer.on(notAuthenticated, "/", "{\"result\":false,\"msg\":\"not authenticated\"}");
        service.setUrl("http://127.0.0.1:" + notAuthenticated.getAddress().getPort() + "/terminal");
        service.requestTerminalApi();

        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            messages.add(intent.getStringExtra("message"));
        }
        assertEquals(Arrays.asList("no_exist_device", "finish", "already_reg_device", "fail_add_device"), messages);
        // The third broadcast also carries args holding the tagged address and the terminal number
        // set above.
        Intent already = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(2);
        assertEquals("0C:61:CF:00:01:03", already.getBundleExtra("args").getString("bluetoothId"));
        assertEquals(4, already.getBundleExtra("args").getInt("terminalNumber"));
    }
}
