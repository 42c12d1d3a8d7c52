/*
 * Robolectric tests of the installed-apps tab, each starting from the same device set up in
 * start() and then driving the list, menu, search box and the Backup and Uninstall buttons.
 * Results are read back as row text, button labels, toasts and dialog messages. names() cuts each
 * row at its first " / ", so the list order is compared as one comma-joined string. Background
 * work such as backup, uninstall reloads and the restore list is awaited with Device.waitFor
 * before any assertion. One test swaps in the SdCard shadow to give the device a second storage
 * volume, and the last test checks FileSizeFormatter alone.
 */
package com.midatec.appmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.apps.FileSizeFormatter;

import com.midatec.app_backup.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/** The Installed Apps tab. */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
    /**
     * Looked up again in start() for every test, since JUnit builds a new instance per test
     * method.
     */
    private AppListActivity activity;
    private ListView list;
    private Button backup;

    @Before
    public void start() throws Exception {
        // Apps and the storage grant come before launch, so the first load already sees them and
        // no permission request holds back loading.
        Device.installApps();
        // The lower-case label "beta" lands between "App Backup" and "Camera" in the expected
        // order, which shows the sort ignores case.
        Device.install("camera", "com.example.beta", "beta", "0.1", false);
        // The "/" in this label and the dots in its version are what the backup file name "Notes
        // Pro v2_0_1.apk" has to rewrite.
        Device.install("notes", "com.example.notes", "Notes/Pro", "2.0.1", false);
        Device.grantStorage();
        activity = Device.launch();
        list = activity.findViewById(R.id.list);
        backup = activity.findViewById(R.id.btnBackup);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (String row : Device.rows(list)) {
            // Keeps the text before the first " / ", so "Camera / v 1.2 / 587 B | 14 Nov 2023"
            // adds "Camera, ". A row without " / " would make indexOf return -1 and substring
            // throw; an empty list gives "".
            names.append(row.substring(0, row.indexOf(" / "))).append(", ");
        }
        return names.toString();
    }

    @Test
    public void listsInstalledAppsByNameWithoutSystemApps() {
        // System UI is left out here and only shows up after the menu toggle. Row 2 is Camera
        // because rows follow the sorted names.
        assertEquals("App Backup, beta, Camera, Notes/Pro, ", names());
        assertEquals("Camera / v 1.2 / 587 B | 14 Nov 2023", Device.rows(list).get(2));
        assertEquals("PicassoDrawable", Device.icon(list, 2));
    }

    @Test
    public void menuShowsAndHidesSystemApps() {
        // The same menu item both changes the list and flips its own title between "Hide system
        // apps" and "Show system apps".
        Menu menu = Device.menu(activity);
        menu.performIdentifierAction(R.id.action_show_systemapp, 0);
        assertEquals("App Backup, beta, Camera, Notes/Pro, System UI, ", names());
        assertEquals("Hide system apps", menu.findItem(R.id.action_show_systemapp).getTitle().toString());
        search("ui");
        assertEquals("System UI, ", names());

        // After toggling back, all four user apps are listed although "ui" is still typed, so the
        // toggle reloads without the search filter.
        menu.performIdentifierAction(R.id.action_show_systemapp, 0);
        assertEquals("App Backup, beta, Camera, Notes/Pro, ", names());
        assertEquals("Show system apps", menu.findItem(R.id.action_show_systemapp).getTitle().toString());
    }

    /**
     * Menu item 0 is the search box. The query is set without submitting, and 500 ms is past the
     * pause after which the filter applies.
     */
    private void search(String query) {
        ((SearchView) Device.menu(activity).findItem(0).getActionView()).setQuery(query, false);
        Device.idle(500);
    }

    @Test
    public void searchFiltersByNameAfterThePause() {
        ((SearchView) Device.menu(activity).findItem(0).getActionView()).setQuery("cam", false);
        // At 400 ms the list is still unfiltered; after 100 ms more it shows only Camera. The
        // filter therefore fires between 400 and 500 ms after the last change.
        Device.idle(400);
        assertEquals("App Backup, beta, Camera, Notes/Pro, ", names());
        Device.idle(100);
        assertEquals("Camera, ", names());

        search("ui"); // System UI is hidden
        assertEquals("", names());
        search("");
        assertEquals("App Backup, beta, Camera, Notes/Pro, ", names());

        ((SearchView) Device.menu(activity).findItem(0).getActionView()).setQuery("cam", false);
        Device.idle(100);
        search(""); // cleared before the pause ends
        assertEquals("App Backup, beta, Camera, Notes/Pro, ", names());
    }

    @Test
    public void selectionByTapSelectAllAndBack() {
        // A tap toggles a row's selection, and the Backup label shows the count in parentheses.
        Device.tap(list, 2);
        assertEquals("Backup(1)", backup.getText().toString());
        Device.menu(activity).performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("Backup(4)", backup.getText().toString());
        // Select all acts as a toggle: the first press selects the four user apps and the second
        // clears them all.
        Device.menu(activity).performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("Backup", backup.getText().toString());

        // With a row selected, the first back press only clears the selection and leaves the
        // activity running. The second one finishes it.
        Device.tap(list, 1);
        activity.onBackPressed();
        assertEquals("Backup", backup.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backsUpTheSelectedAppsToArchivedApps() {
        // Without a selection no dialog opens, only a toast.
        backup.performClick();
        assertEquals("select app to back up", ShadowToast.getTextOfLatestToast());

        // Rows 2 and 3 are Camera and Notes/Pro.
        Device.tap(list, 2);
        Device.tap(list, 3);
        backup.performClick();
        assertEquals("Want to back up 2 apps?", Device.dialogMessage());
        Device.press(android.R.id.button1);
        String folder = Environment.getExternalStorageDirectory() + "/Archived Apps";
        // Backup runs in the background, so the test waits for the final dialog text instead of
        // reading it at once.
        Device.waitFor(() -> Device.dialogMessage().endsWith(folder));
        assertEquals("Backup completed. Files are saved in " + folder, Device.dialogMessage());
        // The name is the label plus " v" and the version with dots turned into underscores ("1.2"
        // becomes "v1_2"). The 587 bytes match the "587 B" shown in Camera's row.
        assertEquals(587, new File(folder, "Camera v1_2.apk").length());
        assertEquals(575, new File(folder, "Notes Pro v2_0_1.apk").length());

        // Backed-up rows gain a " / Archived" suffix; beta in row 1 was not selected, so it gets
        // none.
        Device.waitFor(() -> Device.rows(list).get(2).contains("Archived"));
        assertEquals("Camera / v 1.2 / 587 B | 14 Nov 2023 / Archived", Device.rows(list).get(2));
        assertTrue(Device.rows(list).get(3).contains("Archived"));
        assertFalse(Device.rows(list).get(1).contains("Archived"));
        assertEquals("Backup", backup.getText().toString());
        ListView apkList = activity.findViewById(R.id.restore_list_view);
        // The restore list reloads and ends with three archives.
        Device.waitFor(() -> Device.rows(apkList).size() == 3);
        assertEquals(3, Device.rows(apkList).size());
    }

    @Test
    public void backupGoesOnPastAnAppThatFailsAndSaysSo() {
        Device.tap(list, 2);
        Device.tap(list, 3);
        // The package is removed after selection, so Camera's backup fails. Notes/Pro is still
        // written, and the message gives the number of failures.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.camera");
        backup.performClick();
        Device.press(android.R.id.button1);
        String folder = Environment.getExternalStorageDirectory() + "/Archived Apps";
        Device.waitFor(() -> Device.dialogMessage().endsWith(folder));
        assertEquals("1 apps could not be backed up. Files are saved in " + folder, Device.dialogMessage());
        assertEquals(575, new File(folder, "Notes Pro v2_0_1.apk").length());
    }

    /** Gives the app a secondary storage volume, as a device with an SD card has. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SdCard extends ShadowContextImpl {
        /**
         * Returns the app's own directory plus a second one on a volume named 1234-5678 next to
         * primary storage, which makes the app treat the device as having an SD card.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[] {getExternalFilesDir(type),
                    new File(Environment.getExternalStorageDirectory().getParentFile(),
                            "1234-5678/Android/data/com.midatec.app_backup/files")};
        }
    }

    /**
     * Builds the result a document-tree picker returns: an external-storage tree URI whose
     * document id is "volume:path", and a root has an empty path.
     */
    static Intent pickedTree(String documentId) {
        return new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId));
    }

    @Test
    @Config(shadows = SdCard.class)
    public void backupToSdCardAsksForTheVolumeRootFirst() {
        // With a second volume, Backup first opens the tree picker for write access instead of the
        // confirm dialog.
        Device.tap(list, 2);
        backup.performClick();
        ShadowActivity screen = shadowOf(activity);
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // Picking a subfolder ("1234-5678:Download") is turned down with a dialog, and its
        // positive button reopens the picker. idle(50) lets the posted result handling show the
        // dialog.
        screen.receiveResult(picker, Activity.RESULT_OK, pickedTree("1234-5678:Download"));
        Device.idle(50);
        assertEquals("Please select the root folder of the SD card.", Device.dialogMessage());
        Device.press(android.R.id.button1);
        picker = screen.getNextStartedActivityForResult().intent;
        // Only the volume root is accepted. Its tree URI is then stored in prefs with the colon
        // encoded as %3A, and the usual confirm dialog follows.
        screen.receiveResult(picker, Activity.RESULT_OK, pickedTree("1234-5678:"));
        Device.idle(50);
        assertEquals("Want to back up 1 apps?", Device.dialogMessage());
        assertEquals("content://com.android.externalstorage.documents/tree/1234-5678%3A",
                activity.prefs.getString("storage_test_external_uri", ""));
    }

    @Test
    public void uninstallsTheSelectedAppsAndReloads() throws Exception {
        // As with backup, uninstalling without a selection only shows a toast.
        activity.findViewById(R.id.btnUninstall).performClick();
        assertEquals("select app to uninstall", ShadowToast.getTextOfLatestToast());

        // Rows 1 and 2 are beta and Camera.
        Device.tap(list, 1);
        Device.tap(list, 2);
        activity.findViewById(R.id.btnUninstall).performClick();
        assertEquals("Want to uninstall 2 items", Device.dialogMessage());
        Device.press(android.R.id.button1);
        ShadowActivity screen = shadowOf(activity);
        // One ACTION_DELETE request is started per selected app, beta first. The shadow returns
        // the most recent start first, so Camera's intent comes out before beta's.
        Intent camera = screen.getNextStartedActivityForResult().intent; // the latest first
        Intent beta = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, beta.getAction());
        assertEquals("package:com.example.beta", beta.getDataString());
        assertEquals("package:com.example.camera", camera.getDataString());

        // The package is deleted before the result is delivered, so the reload that follows
        // RESULT_OK no longer finds Camera.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.camera");
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        Device.waitFor(() -> names().startsWith("App Backup") && !names().contains("Camera"));
        assertEquals("App Backup, beta, Notes/Pro, ", names());
    }

    @Test
    public void formatsSizes() {
        // With true, units step by 1000, so 999 stays bytes and 1000 becomes "1.0 kB". With false
        // they step by 1024, so 1536 / 1024 gives "1.5 KiB".
        assertEquals("999 B", FileSizeFormatter.format(999, true));
        assertEquals("1.0 kB", FileSizeFormatter.format(1000, true));
        assertEquals("1.0 MB", FileSizeFormatter.format(1_000_000, true));
        assertEquals("1.5 KiB", FileSizeFormatter.format(1536, false));
    }
}
