/*
 * Checks the dialogs MainActivity can show on start and where their buttons lead: data collection
 * consent, location permission and Wi-Fi off, plus the screen the permission usage intent resolves
 * to. dialog finds a prompt by title among every dialog Robolectric recorded, and click presses a
 * button, idles the main looper and requires the dialog to have closed. Some tests open MainScreen
 * twice to see what a stored answer or an earlier choice changes on the next start. Stored answers
 * are read from the application's default preferences after the screen closes.
 */
package com.quasarel.wifiinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupPromptsTest {

    /**
     * The application's default preferences, read after the screen closes to check stored answers.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The latest shown dialog with this title, or null. */
    private static AlertDialog dialog(int title) {
        // Keeps the last match, so when several dialogs share the title the most recently shown
        // wins; null when none matches.
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // contentEquals compares the resource string with the title as a CharSequence, which
            // need not be a String.
            if (RuntimeEnvironment.getApplication().getString(title).contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the dismissal and anything the click posted before the dialog is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dataCollectionYesSwitchesCrashReportingOnAndIsAskedOnce() throws Exception {
        AlertDialog asked;
        try (MainScreen screen = new MainScreen()) {
            asked = dialog(R.string.enable_data_collection_dialog_title);
            click(asked, AlertDialog.BUTTON_POSITIVE);
        }
        assertTrue(prefs.getBoolean("anonymouscollectionalreadyanswered", false));
        assertTrue(prefs.getBoolean("checkboxPrefDataCollection", false));
        assertEquals("Crashlytics collection enabled: true", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
        try (MainScreen screen = new MainScreen()) {
            // The second start shows no new consent dialog: the latest one with that title is
            // still the one answered.
            assertSame(asked, dialog(R.string.enable_data_collection_dialog_title));
        }
    }

    @Test
    public void dataCollectionNoLeavesCrashReportingOff() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            AlertDialog asked = dialog(R.string.enable_data_collection_dialog_title);
            // Only a fragment of the message is matched.
            assertTrue(shadowOf(asked).getMessage().toString().contains("crash reports? They hold"));
            click(asked, AlertDialog.BUTTON_NEGATIVE);
        }
        assertTrue(prefs.getBoolean("anonymouscollectionalreadyanswered", false));
        // The default is true here so the check fails if the key was never written.
        assertFalse(prefs.getBoolean("checkboxPrefDataCollection", true));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
    }

    @Test
    public void locationDialogDeclineClosesAcceptRequestsThePermission() throws Exception {
        // Location is turned off in secure settings before start, so the location prompt is shown.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        try (MainScreen screen = new MainScreen()) {
            AlertDialog asked = dialog(R.string.request_location_permission_title);
            assertTrue(shadowOf(asked).getMessage().toString().contains("anywhere. You can change"));
            // In this dialog the positive button declines: no permission is requested.
            click(asked, AlertDialog.BUTTON_POSITIVE);
            assertNull(shadowOf(screen.activity).getLastRequestedPermission());
        }
        try (MainScreen screen = new MainScreen()) {
            // The negative button accepts, requesting fine location.
            click(dialog(R.string.request_location_permission_title), AlertDialog.BUTTON_NEGATIVE);
            PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            // The platform starts the permission request as an activity with the
            // ACTION_REQUEST_PERMISSIONS action.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen.activity).getNextStartedActivity().getAction());
            // Denied from the dialog: nothing opens. Granted while location is off: location settings.
            screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(shadowOf(screen.activity).getNextStartedActivity());
            screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void locationButtonDeniedOpensAppSettings() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // The explain button requests the permission directly; a denial then opens this
            // package's app details page.
            screen.activity.findViewById(R.id.button_location_top_explain).performClick();
            PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
            screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            Intent appSettings = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
            assertEquals("package:com.quasarel.wifiinfo", appSettings.getDataString());
        }
    }

    @Test
    public void wifiOffPromptOpensTheWifiPanel() throws Exception {
        WifiStandIn data = WifiStandIn.load();
        // Wi-Fi is off in the data MainScreen applies, so the internet connection prompt appears.
        data.wifiEnabled = false;
        try (MainScreen screen = new MainScreen(data)) {
            click(dialog(R.string.internet_connection), AlertDialog.BUTTON_POSITIVE);
            assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(screen.activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void permissionUsageIntentOpensTheRationaleScreen() {
        Intent intent = new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE);
        // The manifest must route ACTION_VIEW_PERMISSION_USAGE to DataAccessRationaleActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(DataAccessRationaleActivity.class.getName(), target.activityInfo.name);
        Activity screen = Robolectric.buildActivity(DataAccessRationaleActivity.class, intent).setup().get();
        // The privacy text is the second and third strings joined by one newline.
        assertEquals(screen.getString(R.string.text_data_access_privacy_second) + "\n" + screen.getString(R.string.text_data_access_privacy_third),
                ((TextView) screen.findViewById(R.id.wbPrivacy)).getText().toString());
    }
}
