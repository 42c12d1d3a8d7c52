/*
 * Drives the APK files tab end to end under Robolectric. Each test writes APK copies to the
 * emulated storage, launches the app through Device and selects the second tab. It then works the
 * toolbar menu, the search, the row menus, the dialogs and AppInstallActivity, and checks the
 * rows, started intents, toasts and files on disk. putFiles must run before openTab when the first
 * scan should see the files. listsApkFilesAndRefreshes puts them in afterwards on purpose, to test
 * the refresh action.
 */
package com.midatec.appmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.apps.AppInfo;

import com.google.android.material.tabs.TabLayout;
import com.midatec.app_backup.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The APK files tab, its item menu and the install screen. */
@RunWith(RobolectricTestRunner.class)
public class ApkFilesTest {
    /**
     * Milliseconds since the epoch, the same instant Device.install uses, so the rows show "14 Nov
     * 2023".
     */
    private static final long NOV_14_2023 = 1_699_963_200_000L;
    /**
     * No secondary root is recorded here, so StorageUtils.findExternalStorageRoot falls back to
     * this directory, and it is the one scanned.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private AppListActivity activity;
    private ListView list;

    /** An archived Camera, Notes with a hidden older copy, and a file that is no APK. */
    private void putFiles(File root) throws Exception {
        // The "Archived Apps" parent folder makes the loader mark this file as archived. The space
        // and underscore in the name are what the search test matches on.
        Device.copyApk("camera", new File(root, "Archived Apps/Camera v1_2.apk")).setLastModified(NOV_14_2023);
        Device.copyApk("notes", new File(root, "Download/notes.apk")).setLastModified(NOV_14_2023);
        // The leading dot makes AppInfo.isHidden true. The search test relies on this to show that
        // hidden files drop out of matches.
        Device.copyApk("notes", new File(root, "Download/.notes-old.apk")).setLastModified(NOV_14_2023);
        // A single byte is no readable APK, so the row keeps the file name and an empty version
        // ("v  "). No date is set, so its date is the time of the write.
        Files.write(new File(root, "Download/broken.apk").toPath(), new byte[] {1});
    }

    /**
     * Storage is granted before launch; otherwise Device.loaded would not wait for the APK list to
     * finish loading.
     */
    private void openTab() throws Exception {
        Device.grantStorage();
        activity = Device.launch();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.idle(500);
        list = activity.findViewById(R.id.restore_list_view);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        // When the list is hidden (empty state), this gives "". Every name is followed by ", ",
        // which is why the expected strings end in ", ".
        for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
            names.append(((AppInfo) list.getAdapter().getItem(i)).getFileName()).append(", ");
        }
        return names.toString();
    }

    /** Taps the row of that file and chooses the item from its menu. */
    private void choose(String fileName, String menuItem) {
        // The position is the file's index among the names that the list currently shows, so the
        // tap lands on that file's row.
        Device.tap(list, Arrays.asList(names().split(", ")).indexOf(fileName));
        Device.choose(menuItem);
    }

    @Test
    public void listsApkFilesAndRefreshes() throws Exception {
        openTab();
        // The empty-state text sits beside the list in the same parent and is shown while no files
        // are found.
        TextView empty = ((android.view.View) list.getParent()).findViewById(R.id.imgNoFiles);
        assertEquals("No files found", empty.getText().toString());

        putFiles(storage);
        // The refresh action scans again, and waitFor runs the looper until the filled list
        // replaces the empty state.
        Device.menu(activity).performIdentifierAction(R.id.action_refresh, 0);
        Device.waitFor(() -> list.isShown());
        // The row reads label / "v " + version / size | date / tag. 587 bytes is under 1000, so
        // FileSizeFormatter gives "587 B" rather than "0.6 kB".
        assertEquals("Camera / v 1.2 / 587 B | 14 Nov 2023 / Archived", Device.rowText(list, 1));
        assertEquals("Notes / v 2.0 / 575 B | 14 Nov 2023", Device.rowText(list, 2));
        // broken.apk has no fixed date, so only the part before the date is checked.
        assertTrue(Device.rowText(list, 0).startsWith("broken.apk / v  / 1 B | "));
        // The count of four includes the hidden .notes-old.apk, so the list shows hidden files
        // even though the search leaves them out.
        assertEquals(4, list.getAdapter().getCount());
        // A PicassoDrawable in the row's image view shows that the icon came through Picasso.
        assertEquals("PicassoDrawable", Device.icon(list, 1));
    }

    @Test
    public void searchMatchesFileNamesOfVisibleFiles() throws Exception {
        putFiles(storage);
        openTab();
        SearchView search = (SearchView) Device.menu(activity).findItem(0).getActionView();
        // "v1_2" occurs only in the file name, not in the label "Camera", so the search matches
        // file names.
        search.setQuery("v1_2", false);
        Device.idle(500);
        assertEquals("Camera v1_2.apk, ", names());
        search.setQuery("notes", false);
        Device.idle(500);
        // ".notes-old.apk" also contains "notes", but it is hidden and so left out.
        assertEquals("notes.apk, ", names());
        search.setQuery("", false);
        assertEquals(4, Device.rows(list).size());
    }

    @Test
    public void installsThroughAnInstallerSession() throws Exception {
        putFiles(storage);
        openTab();
        choose("notes.apk", "Install");
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install screen receives the APK path as a plain path string under "appURI".
        assertEquals(storage + "/Download/notes.apk", install.getStringExtra("appURI"));

        ActivityController<AppInstallActivity> screen =
                Robolectric.buildActivity(AppInstallActivity.class, install).setup();
        // The test waits for the installer's status intent, which is started on the application
        // and aimed at AppInstallActivity.
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        // Robolectric's installer reports the commit without a status; the real one adds it.
        Intent status = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(AppInstallActivity.class.getName(), status.getComponent().getClassName());
        // The status comes back as a new intent. On STATUS_SUCCESS the screen finishes and shows
        // the success toast.
        screen.newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(screen.get().isFinishing());
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installScreenStatusBranchesAndClose() throws Exception {
        // The status intents are handed straight to newIntent. The failure toast appends
        // EXTRA_STATUS_MESSAGE after "Install failed!\n".
        Intent status = new Intent("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION makes the screen start the nested EXTRA_INTENT and stay open.
        Intent needsUser = new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm);
        Intent apk = new Intent().putExtra("appURI", Device.copyApk("notes", new File(storage, "notes.apk")).getPath());

        ActivityController<AppInstallActivity> screen =
                Robolectric.buildActivity(AppInstallActivity.class, apk).create();
        screen.newIntent(needsUser);
        assertEquals(confirm.getAction(), shadowOf(screen.get()).getNextStartedActivity().getAction());
        assertFalse(screen.get().isFinishing());
        screen.newIntent(status);
        assertTrue(screen.get().isFinishing());
        assertEquals("Install failed!\nno space", ShadowToast.getTextOfLatestToast());

        // The paused executor holds the screen's AsyncTask work until runAll. The missing gone.apk
        // then fails, and the toast text after the prefix is not fixed. overrideExecutor(null)
        // restores the default executor for the later tests.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AppInstallActivity missing = Robolectric.buildActivity(AppInstallActivity.class,
                new Intent().putExtra("appURI", storage + "/gone.apk")).setup().get();
        background.runAll();
        Device.idle(50);
        assertTrue(missing.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install failed!\n"));
        ShadowPausedAsyncTask.overrideExecutor(null);

        AppInstallActivity closed = Robolectric.buildActivity(AppInstallActivity.class, apk).setup().get();
        // The first Button found in the install screen's view tree closes it.
        Device.find(closed.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void sharesTheFile() throws Exception {
        putFiles(storage);
        openTab();
        choose("notes.apk", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The grant flag lets the receiving app open the content URI put in EXTRA_STREAM.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Queried with a null projection, the provider returns the OpenableColumns. A size of 575
        // matches the "575 B" in the Notes row.
        try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("notes.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(575, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void deletesAfterConfirmationOnlyWhenTheFileIsGone() throws Exception {
        putFiles(storage);
        openTab();
        choose("notes.apk", "Delete");
        assertEquals("Do you want to delete notes.apk?", Device.dialogMessage());
        // button1 is the positive button, so this confirms the delete.
        Device.press(android.R.id.button1);
        assertFalse(new File(storage, "Download/notes.apk").exists());
        // The list reloads without notes.apk, while the other three rows keep their order.
        assertEquals("broken.apk, Camera v1_2.apk, .notes-old.apk, ", names());

        File broken = new File(storage, "Download/broken.apk");
        // The confirm dialog stays open while the file is swapped for a non-empty folder of the
        // same name. ApkStore.deleteFile then still sees the path existing and returns 1, so the
        // row must stay.
        choose("broken.apk", "Delete");
        broken.delete();
        new File(broken, "kept").mkdirs(); // a folder that File.delete cannot remove
        Device.press(android.R.id.button1);
        assertEquals("broken.apk, Camera v1_2.apk, .notes-old.apk, ", names());
    }

    @Test
    @Config(shadows = InstalledAppsTest.SdCard.class)
    public void deleteOnSdCardAsksForTheVolumeRootFirst() throws Exception {
        // The files go to a sibling volume named "1234-5678". isSecondaryStorageRoot expects the
        // granted tree id of that volume to be "1234-5678:".
        putFiles(new File(storage.getParentFile(), "1234-5678"));
        openTab();
        choose("notes.apk", "Delete");
        ShadowActivity screen = shadowOf(activity);
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree with id "primary:" is not the SD card root, so the app explains this and reopens
        // the picker after the positive button.
        screen.receiveResult(picker, Activity.RESULT_OK, InstalledAppsTest.pickedTree("primary:"));
        Device.idle(50);
        assertEquals("Please select the root folder of the SD card.", Device.dialogMessage());
        Device.press(android.R.id.button1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, screen.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void infoShowsNameSizePackageAndPath() throws Exception {
        putFiles(storage);
        openTab();
        choose("notes.apk", "Info");
        // The info dialog puts each label and value on separate lines, with a blank line between
        // the blocks.
        assertEquals("Name:\nNotes\n\nSize:\n575 B\n\nPackage:\ncom.example.notes\n\nPath:\n"
                + storage + "/Download/notes.apk", Device.dialogMessage());
    }
}
