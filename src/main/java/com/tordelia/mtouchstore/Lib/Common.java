/*
 * Holds the shared constants (hosts, Intent extra keys, the broadcast action) and the mutable
 * static flags that RequestApi overwrites from a server reply. It also has two helpers: one
 * reports whether the screen is on, the other sends a message string and an args Bundle to
 * receivers of the "bluetoothIntent" action. updateMainActivity calls isScreenOn first. If the
 * screen is on, it broadcasts at once; otherwise it schedules the same Intent to fire about 500 ms
 * later through AlarmManager.
 */
package com.tordelia.mtouchstore.Lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

public class Common {
    public final static String API_DEFAULT_URL = "api.shop-service.example";
    public final static String MAIN_PAGE_URL = "s.shop-service.example";
    public final static String USER_APP_MAIN_PAGE_URL = "m.shop-service.example";

    public static final String H_MAIN_PAGE = "http://s.shop-service.example/store/";

    public final static String USER_APP_PROTOCOL = "https://";

    public final static String MTOUCH_IS_LOGIN = "is_login";
    public final static String MTOUCH_TAG_FLAG = "tag_flag";
    public final static String MTOUCH_WAIT_TAG_FLAG = "wait_tag_flag";
    public final static String MTOUCH_PICK_UP_TAG = "pick_up";
    public final static String MTOUCH_ORDER_INDEX = "order_id";
    public final static String MTOUCH_STORE_IDX = "store_idx";
    public final static String MTOUCH_TERMINAL_NUMBER = "terminal_number";
    public final static String MTOUCH_TERMINAL_TYPE = "terminal_type";
    /**
     * Delay in milliseconds before wait_tag_flag is cleared after a tag, and before the alarm fires
     * when the screen is off.
     */
    public final static int MTOUCH_WAIT_TAG_TIME = 500;
    public final static String MTOUCH_PAY_TOKEN = "payToken";
    public final static String MTOUCH_KPAY_RETURN_URL = "kpay_return_url";
    public final static String MTOUCH_ACTION_FINISH_KPAY = "action_finish_kpay";
    /**
     * These defaults (-30, false) hold until RequestApi gets an android-rssi reply with a nonzero
     * rssi; the three booleans are only ever set to true, never back to false.
     */
    public static int modelRSSI = -30;
    public static boolean old_model = false;
    public static boolean useFlagGroup = false;
    public static boolean onceScanGroup = false;
    public final static String MTOUCH_BLUETOOTH_LIST = "bluetooth_list";

    public final static String MTOUCH_ACTION = "action";
    public final static String MTOUCH_KEEP_LOGIN = "keep_login";
    /**
     * Used as the broadcast action string, so receivers must register for this exact action to get
     * updateMainActivity's messages.
     */
    public final static String MTOUCH_BLUETOOTH_INTENT = "bluetoothIntent";
    public static final int PERMISSION_REQUEST = 1;

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive exists from API 20 (KITKAT_WATCH); older devices use the deprecated
        // isScreenOn instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }

    public static void updateMainActivity(Context context, String message, Bundle args) {
        Intent intent = new Intent(MTOUCH_BLUETOOTH_INTENT);
        intent.putExtra("message", message);
        intent.putExtra("args", args);

        // With the screen off, the same Intent is wrapped in a PendingIntent with request code 0
        // and FLAG_UPDATE_CURRENT, so repeated calls share one PendingIntent and carry the newest
        // extras.
        if (isScreenOn(context)) {
            // send broadcast so that subscribers can receive through BroadcastReceiver
            context.sendBroadcast(intent);
        } else {
            // screen is off: deliver the broadcast shortly via an alarm
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // From API 19 set() may be delayed by batching, so setExact is used to keep the
            // roughly 500 ms delay; RTC_WAKEUP wakes the device to deliver it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MTOUCH_WAIT_TAG_TIME, pIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MTOUCH_WAIT_TAG_TIME, pIntent);
            }
        }
    }
}
