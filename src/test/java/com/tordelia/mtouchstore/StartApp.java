/*
 * Starts the app on this machine, run by name: mvn -q test -Dtest=StartApp. Under Robolectric it
 * does Android's part and no more: it starts the stand-in shop API (stubs/ShopApi.java), creates
 * BluetoothLeBindService and answers MainActivity's bindService with the service's own binder,
 * turns Bluetooth on with the app's task in front, starts MainActivity and prints what the app
 * did. Then a logged-in user on the add-device page holds the phone to a Kong PCB beacon, twice.
 */
package com.tordelia.mtouchstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordelia.mtouchstore.Bluetooth.BluetoothLeBindService;
import com.tordelia.mtouchstore.Lib.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import stubs.ShopApi;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** A Kong PCB advertisement: flags, then service data for UUID 0x180A beginning 02 00. */
    static final byte[] KONG_PCB = {2, 1, 6, 0x0E, 0x16, 0x0A, 0x18, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /** The phone: Bluetooth on, the app's task in front, and Common's settings as a new process has them. */
    static void phone() {
        Common.modelRSSI = -30;
        Common.old_model = false;
        Common.useFlagGroup = false;
        Common.onceScanGroup = false;
        shadowOf(adapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    static BluetoothLeScanner scanner() {
        return adapter().getBluetoothLeScanner();
    }

    /** A beacon at that address advertises the record, as the phone's scanner reports it. */
    static void advertise(String address, byte[] record, int rssi) {
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Starts the app as Android would and returns it once its model settings have come. */
    static MainActivity start() throws Exception {
        ShopApi.start();
        phone();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeBindService service = Robolectric.buildService(BluetoothLeBindService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeBindService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AsyncTask's serial executor runs this after MainActivity's RequestApi.
        FutureTask<Void> settingsFetched = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(settingsFetched);
        settingsFetched.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static WebView page(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Holds the phone to the beacon, then waits out the rescan delay; returns what the app showed. */
    static String holdTo(String address) {
        advertise(address, KONG_PCB, -50);
        advertise(address, KONG_PCB, -50);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ShadowToast.getTextOfLatestToast();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        return shown;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        System.out.println("page shown: " + page(activity).getUrl());
        System.out.println("scanning: " + !shadowOf(scanner()).getScanCallbacks().isEmpty());
        System.out.println("model settings: rssi " + Common.modelRSSI + ", old_model " + Common.old_model
                + ", use_flag " + Common.useFlagGroup + ", once_scan " + Common.onceScanGroup);

        activity.getSharedPreferences(MainActivity.class.getSimpleName(), 0).edit()
                .putBoolean(Common.MTOUCH_IS_LOGIN, true).putInt(Common.MTOUCH_STORE_IDX, 7)
                .putInt(Common.MTOUCH_TERMINAL_NUMBER, 1).commit();
        page(activity).loadUrl(Common.H_MAIN_PAGE + "?page=adddevice");
        System.out.println("logged in, on " + page(activity).getUrl());
        for (int i = 0; i < 2; i++) {
            System.out.println("phone held to the beacon; the app shows: " + holdTo("0C:61:CF:00:00:01"));
        }
    }
}
