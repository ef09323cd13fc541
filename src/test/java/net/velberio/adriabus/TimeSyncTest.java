/*
 * Robolectric tests of the time sync at start and on the alarm, some of them against a TimeServer
 * on TimeServer.PORT. The helpers poll the preferences from the test thread while TimeSynchronizer
 * works on its own thread, then check the saved server time and the single armed alarm.
 */
package net.velberio.adriabus;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

import timeserver.TimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start after a reboot, time sync at start, periodic re-sync, against the stand-in time server. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    /**
     * The server's clock is shifted by one hour, so a saved server time can be told apart from the
     * device clock.
     */
    private static final long OFFSET = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences time = app.getSharedPreferences(TimeSyncUtils.PREFERENCES, Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls up to 200 times at 50 ms intervals, about 10 s in all, then asserts the condition, so
     * a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitSync() throws InterruptedException {
        // TimeSynchronizer removes the request only in the same commit that saves the time, so its
        // absence means a sync that finished and succeeded.
        await(() -> !time.getBoolean(TimeSyncUtils.SYNC_REQUESTED, false));
    }

    private void assertSyncedWithStandIn(long before, long elapsedBefore) {
        // For example, before = 5_000_500 gives a lower bound of 8_599_500, so a server time
        // truncated to 8_600_000 still passes.
        long serverTime = time.getLong(TimeSyncUtils.SERVER_TIME, 0);
        // the Date header counts whole seconds
        assertTrue(serverTime >= before + OFFSET - 1000 && serverTime <= System.currentTimeMillis() + OFFSET);
        long elapsed = time.getLong(TimeSyncUtils.ELAPSED_REALTIME, -1);
        assertTrue(elapsed >= elapsedBefore && elapsed <= SystemClock.elapsedRealtime());
    }

    private void assertSyncAlarm(long due, ScheduledAlarm alarm) {
        // A sync alarm is an ELAPSED_REALTIME alarm for u1429 with request code 32776 and a period
        // of 7_200_000 ms, that is two hours, both set in the PendingIntent and carried in its
        // extras.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(due, alarm.getTriggerAtMs());
        assertEquals(32776, shadowOf(alarm.operation).getRequestCode());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("o.u1429", intent.getComponent().getClassName());
        assertEquals(7200000L, intent.getLongExtra("period", 0));
        assertEquals(32776, intent.getIntExtra("requestCode", 0));
    }

    @Test
    public void firstStartAfterRebootArmsAlarmAndClearsTimeData() {
        // A time saved before the first launch must be wiped. The same value put back before a
        // second launch must survive, and no second alarm may appear.
        time.edit().putLong(TimeSyncUtils.SERVER_TIME, 42L).commit();
        long start = SystemClock.elapsedRealtime();
        launch();
        assertFalse(time.contains(TimeSyncUtils.SERVER_TIME));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The first alarm is due 10 s after the launch, not one full period later.
        assertSyncAlarm(start + 10000L, scheduled.get(0));

        time.edit().putLong(TimeSyncUtils.SERVER_TIME, 42L).commit();
        launch();
        assertEquals(42L, time.getLong(TimeSyncUtils.SERVER_TIME, 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void startSavesStandInServerTime() throws Exception {
        long before = System.currentTimeMillis();
        long elapsedBefore = SystemClock.elapsedRealtime();
        try (TimeServer server = new TimeServer(TimeServer.PORT, OFFSET)) {
            launch();
            awaitSync();
        }
        assertSyncedWithStandIn(before, elapsedBefore);
    }

    @Test
    public void unreachableServerLeavesAppRunningAndRequestSaved() throws Exception {
        // No server is listening here, so the connection fails and TimeSynchronizer logs a
        // warning. The app keeps running, and the request stays saved for a later sync.
        MainActivity activity = launch();
        await(() -> !ShadowLog.getLogsForTag("TimeSync").isEmpty());
        assertFalse(activity.isFinishing());
        assertTrue(time.getBoolean(TimeSyncUtils.SYNC_REQUESTED, false));
        assertFalse(time.contains(TimeSyncUtils.SERVER_TIME));
    }

    @Test
    public void alarmResyncsAndRearmsAfterPeriod() throws Exception {
        launch();
        await(() -> !ShadowLog.getLogsForTag("TimeSync").isEmpty()); // no server at start
        long before = System.currentTimeMillis();
        long elapsedBefore = SystemClock.elapsedRealtime();
        try (TimeServer server = new TimeServer(TimeServer.PORT, OFFSET)) {
            // Firing the alarm and idling the looper runs u1429, which requests a sync and starts
            // it, this time with the server up.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            awaitSync();
        }
        assertSyncedWithStandIn(before, elapsedBefore);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The receiver re-arms exactly one alarm, due one period after the fire time.
        assertSyncAlarm(elapsedBefore + 7200000L, scheduled.get(0));
    }
}
