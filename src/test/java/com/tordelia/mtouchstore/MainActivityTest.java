/*
 * Drives MainActivity through StartApp's helpers. One test checks startup: the store page is
 * shown, one BLE scan is registered, and the fetched model settings are applied. The other checks
 * a logged-in user on the add-device page holding the phone to the same beacon twice. The first
 * hold succeeds with a vibration, and the second is refused.
 */
package com.tordelia.mtouchstore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.tordelia.mtouchstore.Lib.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheStoreAndScansWithTheModelSettings() throws Exception {
        MainActivity activity = StartApp.start();
        assertEquals(Common.H_MAIN_PAGE, StartApp.page(activity).getUrl());
        assertEquals(1, shadowOf(StartApp.scanner()).getScanCallbacks().size());
        // The model settings fetched during startup have replaced the -30 that StartApp.phone set
        // before launch.
        assertEquals(-60, Common.modelRSSI);
    }

    @Test
    public void aLoggedInUserRegistersABeaconOnTheAddDevicePage() throws Exception {
        MainActivity activity = StartApp.start();
        // Login state goes into the activity's preferences, named after its simple class name,
        // before the add-device page loads.
        activity.getSharedPreferences(MainActivity.class.getSimpleName(), 0).edit()
                .putBoolean(Common.MTOUCH_IS_LOGIN, true).putInt(Common.MTOUCH_STORE_IDX, 3).commit();
        StartApp.page(activity).loadUrl(Common.H_MAIN_PAGE + "?page=adddevice");

        assertEquals("finish", StartApp.holdTo("0C:61:CF:00:00:02"));
        // The shadow Vibrator records the length of the last vibration; a successful registration
        // vibrates for 1000 ms.
        assertEquals(1000, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
        // The same address again is refused because the shop API already has that bluetooth_id
        // registered.
        assertEquals("already_reg_device", StartApp.holdTo("0C:61:CF:00:00:02"));
    }
}
