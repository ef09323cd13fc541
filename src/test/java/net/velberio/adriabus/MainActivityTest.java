/*
 * Robolectric tests of MainActivity. Each test launches the activity, with or without
 * READ_PHONE_STATE granted beforehand, then checks which dialog is up, what the Cordova web view
 * loaded and how the asset client answers. The permission flow is driven by clicking dialog
 * buttons and by calling onRequestPermissionsResult directly. The @After hook tears down the
 * controller that each launch leaves behind.
 */
package net.velberio.adriabus;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import o.AssetWebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, file:/// pages from the assets, the permission dialogs and the answer to the request. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private static final String START_PAGE = "file:///www/startPage.html";

    private ActivityController<MainActivity> controller;

    /**
     * The grant must happen before setup, which runs the activity through create, start and
     * resume, so the start sees the permission already held.
     */
    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    // Destroying the app stops Cordova's 20 s page-load timeout, which would otherwise fire in a later test
    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    // Cordova gives its web view the id 100
    private static WebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    /**
     * Returns the newest dialog only after asserting that it is on screen.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * AlertDialog buttons pass the click through a Handler, so the main looper must be idled
     * before the dialog's listener has run.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithPermissionRunsConfigAndTimeSyncThenLoadsStartPage() {
        MainActivity activity = launch(true);

        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(START_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        // A saved server URL shows that the time sync settings were copied from config.xml during
        // start.
        assertEquals("http://localhost:18123/", activity.getSharedPreferences(TimeSyncUtils.PREFERENCES, 0)
                .getString(TimeSyncUtils.SERVER_URL, null));
    }

    @Test
    public void startPageIsServedFromAssets() throws Exception {
        WebView view = webView(launch(true));
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals(AssetWebViewClient.class, client.getClass());
        // pages from file:/// keep the same-origin rule: no other files, no other origins
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());

        WebResourceResponse response = client.shouldInterceptRequest(view, START_PAGE);
        // The MIME type is guessed from the file name, and the .html ending maps to text/html.
        assertEquals("text/html", response.getMimeType());
        try (InputStream page = response.getData();
             InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("www/startPage.html")) {
            // Byte-for-byte equality proves that the response streams the asset itself.
            assertArrayEquals(asset.readAllBytes(), page.readAllBytes());
        }
    }

    @Test
    public void fileWithoutAssetGetsNoAssetAnswer() {
        WebView view = webView(launch(true));
        // The asset handler gives null for a missing file, so the request falls through to
        // Cordova's client, which the test expects to give null as well.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "file:///www/missing.html"));
    }

    @Test
    public void rationaleDialogYesRequestsMissingPermission() {
        // Without the permission, start shows a non-cancelable rationale dialog instead of loading
        // the page, and its Yes button asks for the permission.
        MainActivity activity = launch(false);
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.perm_dialog_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.perm_dialog_buttonyes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 666 is the same value that the later onRequestPermissionsResult calls
        // pass back.
        assertEquals(666, request.requestCode);
        assertArrayEquals(new String[] {PHONE_STATE}, request.requestedPermissions);
        assertNull(webView(activity)); // no page before the answer
    }

    @Test
    public void rationaleDialogNoClosesApp() {
        MainActivity activity = launch(false);
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedAnswerLoadsStartPage() {
        MainActivity activity = launch(false);
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        // Granting in the shadow as well keeps its permission state in line with the GRANTED
        // result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        activity.onRequestPermissionsResult(666, new String[] {PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(START_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void deniedAnswerShowsDeniedDialogWhoseSettingsOpenAppDetails() {
        MainActivity activity = launch(false);
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        // A denied answer brings up a second dialog instead of the page. Its positive button opens
        // this app's details screen and closes the app.
        activity.onRequestPermissionsResult(666, new String[] {PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.perm_denied_message), shadowOf(dialog).getMessage().toString());

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.velberio.adriabus", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedDialogNoClosesApp() {
        MainActivity activity = launch(false);
        // The denial is delivered without the rationale being clicked, so the dialog clicked next
        // is the one the denial opens.
        activity.onRequestPermissionsResult(666, new String[] {PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Choosing No only closes the app, and no settings screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
