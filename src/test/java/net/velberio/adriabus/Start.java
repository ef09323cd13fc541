/*
 * Runs as a program: main hands the class to JUnitCore, whose RobolectricTestRunner supplies the
 * emulated Android, and exits with 0 only if start passed. start launches MainActivity once, plays
 * each comma-separated answer against it and prints the screen after every step. At the end it
 * waits for the sync thread, then reports the armed sync alarms, the TimeSync log entries and what
 * the time preferences hold.
 */
package net.velberio.adriabus;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.Date;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** The README's start command, not a test: Robolectric plays Android, starts the app as its launcher
 * would and prints what the screen shows. -Dgrant=true grants READ_PHONE_STATE before the start;
 * -Danswers=yes,deny,settings answers, in turn, the dialog that is up (yes, no, settings) or the
 * system's permission request (allow, deny), or fires the sync alarm (alarm).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // runClasses collects failures without printing them, so their traces are printed here.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the system property grant is the string true,
        // ignoring case.
        if (Boolean.getBoolean("grant")) {
            shadowOf(app).grantPermissions(PHONE_STATE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Splitting the default empty string yields one empty entry, which the isEmpty check
        // skips. In the same way, yes,,deny runs yes and then deny.
        for (String answer : System.getProperty("answers", "").split(",")) {
            if (answer.isEmpty()) {
                continue;
            } else if (answer.equals("allow") || answer.equals("deny")) {
                // allow and deny answer the newest permission request, with its own code and
                // permissions, as the system dialog would.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                System.out.println("System: " + answer + " " + String.join(", ", request.requestedPermissions));
                if (answer.equals("allow")) {
                    // The grant comes before the callback, so the shadow's permission state
                    // matches the result that is passed.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                int result = answer.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
            } else if (answer.equals("alarm")) {
                System.out.println("System: the sync alarm fires");
                // Fires the earliest scheduled alarm, which delivers its broadcast; idling the
                // main looper lets the receiver run.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // Any other word is a dialog click: no presses the negative button, and every
                // other word, such as yes or settings, presses the positive one.
                System.out.println("User: " + answer);
                ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                        .getButton(answer.equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(activity);
        }
        Thread.sleep(2000); // the time sync runs on its own thread
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The due time is shown relative to the current elapsedRealtime, because the alarms
            // are set on that clock.
            System.out.println("Sync alarm: due in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms, period "
                    + shadowOf(alarm.operation).getSavedIntent().getLongExtra("period", 0) + " ms");
        }
        ShadowLog.getLogsForTag("TimeSync").forEach(log -> System.out.println("Log: " + log.msg + " (" + log.throwable + ")"));
        SharedPreferences time = app.getSharedPreferences(TimeSyncUtils.PREFERENCES, 0);
        // A saved server time is printed as a date next to the device's own date; otherwise the
        // line shows whether a sync is still requested.
        System.out.println(time.contains(TimeSyncUtils.SERVER_TIME)
                ? "Server time: " + new Date(time.getLong(TimeSyncUtils.SERVER_TIME, 0)) + " at elapsedRealtime "
                        + time.getLong(TimeSyncUtils.ELAPSED_REALTIME, 0) + " ms (device: " + new Date() + ")"
                : "No server time saved, synchronization still asked for: " + time.getBoolean(TimeSyncUtils.SYNC_REQUESTED, false));
    }

    private static void print(MainActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebView webView = activity.findViewById(100); // Cordova gives its web view the id 100
        if (started != null) {
            System.out.println("Started: " + started.getAction() + " " + started.getDataString());
        }
        // Only one state is printed: a finishing app takes precedence over a dialog, and a dialog
        // over the web view.
        if (activity.isFinishing()) {
            System.out.println("App closed");
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage() + "\n  ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        } else if (webView != null) {
            System.out.println("Web view: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
