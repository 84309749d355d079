/*
 * Checks how Common.updateMainActivity delivers a message under Robolectric. With the screen on,
 * the message goes out at once as a single broadcast carrying it in the "message" extra. With the
 * screen off, no new broadcast is sent; an exact RTC_WAKEUP alarm set 500 ms ahead carries the
 * message instead.
 */
package com.tordelia.mtouchstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.tordelia.mtouchstore.Lib.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void aResultGoesOutOnceAtOnceWithTheScreenOnAndByAnExactAlarmWithItOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen is still interactive here, so the message is broadcast straight away.
        Common.updateMainActivity(app, "finish", null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("finish", sent.get(0).getStringExtra("message"));

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Bracketing the call with before and after lets the trigger time be checked without
        // knowing the exact instant: a call at 1000 ms must give a trigger between 1500 and after
        // + 500.
        long before = System.currentTimeMillis();
        Common.updateMainActivity(app, "fail_add_device", null);
        long after = System.currentTimeMillis();
        // The count stays at one, so the screen-off message was not broadcast immediately.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 500 && alarm.triggerAtTime <= after + 500);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The alarm's PendingIntent carries the same "message" extra the broadcast would have had.
        assertEquals("fail_add_device", shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
    }
}
