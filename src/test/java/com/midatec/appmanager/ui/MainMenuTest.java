/*
 * Robolectric tests of the main activity's start, its options menu, the About screen and the
 * rating prompt. Each test launches the activity through Device and checks what it started or
 * showed: permission requests, intents, toasts and dialogs. answer() delivers a permission result
 * the same way the platform routes one back into the activity, which lets the tests step through
 * denial, rationale and grant. startsUntilPrompt() launches repeatedly and counts the starts until
 * a dialog appears, which the rating test uses to check when the prompt shows and when its count
 * restarts.
 */
package com.midatec.appmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.midatec.app_backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's start, its menu, the About screen and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * The same two names, in this order, go into every simulated answer, and STORAGE[0] is the one
     * whose rationale flag the tests set.
     */
    private static final String[] STORAGE =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Delivers the user's answer to the permission request, as the system does. */
    private static void answer(AppListActivity activity, int result) {
        // The results array matches the names array in length and order, so both permissions get
        // the same answer.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result});
        // The "@android:requestPermissions:" prefix is how Activity tells a permission result from
        // an ordinary activity result and passes it to onRequestPermissionsResult. 2909 must match
        // the request code the app used.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 2909,
                Activity.RESULT_OK, data);
    }

    @Test
    public void asksForStorageUntilGrantedThenLoadsApkFiles() throws Exception {
        Device.installApps();
        AppListActivity activity = Device.launch();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(2909, request.requestCode);
        ListView apkList = activity.findViewById(R.id.restore_list_view);
        // Without the grant, no APK list is loaded yet.
        assertNull(apkList.getAdapter());

        // With the rationale flag set, a denial shows a toast and sends a new request object with
        // the same code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Allow this permission to backup your Apps", ShadowToast.getTextOfLatestToast());
        assertNotSame(request, screen.getLastRequestedPermission());
        assertEquals(2909, screen.getLastRequestedPermission().requestCode);

        Device.grantStorage();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // After the grant, loading goes on in the background and gives one APK row.
        Device.waitFor(() -> Device.rows(apkList).size() == 1);
        assertTrue(Device.rows(apkList).get(0).startsWith("Notes / v 2.0"));

        // Denied with no rationale counts as denied for good: the app does not ask again, so the
        // last request stays the same object.
        shadowOf(Device.app()).denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        AppListActivity again = Device.launch();
        request = shadowOf(again).getLastRequestedPermission();
        answer(again, PackageManager.PERMISSION_DENIED); // denied for good: not asked again
        assertSame(request, shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void aboutScreenListsRelatedAppsAndGoesUp() throws Exception {
        Device.grantStorage();
        AppListActivity main = Device.launch();
        Device.menu(main).performIdentifierAction(R.id.action_ourapps, 0);
        // The About screen is built from the exact intent the menu started, so any extras it reads
        // come from that intent.
        Intent about = shadowOf(main).getNextStartedActivity();
        OurAppsActivity activity = Robolectric.buildActivity(OurAppsActivity.class, about).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertEquals("About", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        ListView list = activity.findViewById(R.id.other_notify_listview);
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(Device.rowText(list, 0).startsWith("Files Cleaner / Is your mobile phone"));
        // Row 5 is the last of six, and tapping it opens that app's store page.
        Device.tap(list, 5);
        assertEquals("market://details?id=com.midatec.docmanager",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The toolbar's up arrow arrives as android.R.id.home and finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSharesOpensPagesAndRefreshes() throws Exception {
        Device.grantStorage();
        AppListActivity activity = Device.launch();
        Menu menu = Device.menu(activity);
        ShadowActivity screen = shadowOf(activity);

        menu.performIdentifierAction(R.id.action_share_us, 0);
        // Share goes through a chooser, so the real share intent sits inside EXTRA_INTENT.
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_msg), share.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.action_privacy_policy, 0);
        assertEquals("https://policy.example/privacy_policy", screen.getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.action_rate_us, 0);
        assertEquals("market://details?id=com.midatec.app_backup", screen.getNextStartedActivity().getDataString());
        // Rate us also sets the "status" preference.
        assertTrue(activity.prefs.getBoolean("status", false));
        menu.performIdentifierAction(R.id.action_like_us, 0);
        assertEquals("https://social.example/apps", screen.getNextStartedActivity().getDataString());

        // Apps installed after launch appear only once Refresh reloads the list.
        Device.installApps();
        menu.performIdentifierAction(R.id.action_refresh, 0);
        ListView list = activity.findViewById(R.id.list);
        Device.waitFor(() -> Device.rows(list).size() == 3);
        assertEquals(3, Device.rows(list).size());

        // With activity checks on, starting an intent that nothing resolves fails, so the
        // privacy-policy item falls back to a toast.
        shadowOf(Device.app()).checkActivities(true); // no browser
        menu.performIdentifierAction(R.id.action_privacy_policy, 0);
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the app until it asks for a rating: the number of starts, or 0 after six. */
    private static int startsUntilPrompt() throws Exception {
        // Clearing the last dialog first means a dialog from an earlier launch is not counted.
        // Each launch is a new activity, so the start count has to survive across launches.
        ShadowDialog.reset();
        for (int start = 1; start <= 6; start++) {
            Device.launch();
            if (ShadowDialog.getLatestDialog() != null) {
                return start;
            }
        }
        return 0;
    }

    @Test
    public void ratingPromptOnTheFifthStart() throws Exception {
        // The prompt first shows on the fifth start.
        assertEquals(5, startsUntilPrompt());
        assertEquals(Device.app().getString(R.string.rating_string), Device.dialogMessage());
        // "Not now" resets the count, so it takes five more starts for the prompt to return.
        Device.press(android.R.id.button2); // not now: the count starts over
        assertEquals(5, startsUntilPrompt());
        // Accepting opens the store page, and no prompt appears in the next six starts.
        Device.press(android.R.id.button1);
        assertEquals("market://details?id=com.midatec.app_backup",
                shadowOf(Device.app()).getNextStartedActivity().getDataString());
        assertEquals(0, startsUntilPrompt());
    }
}
