package app.storage;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.preference.PreferenceManager;

import com.midatec.appmanager.ui.MyApplication;

import java.io.File;

/**
 * Reads what the app has recorded in the default SharedPreferences about the secondary (SD card)
 * storage: its root, written by BackupUtils, and the document tree the user granted on it,
 * written by the fragments.
 */
public class StoragePrefs {

    /** The secondary storage root, absent when there is none. */
    public static final String ROOT_KEY = "storage_test_external_root";
    /** The tree URI that the user granted on that root. */
    public static final String TREE_URI_KEY = "storage_test_external_uri";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    }

    /** True when a secondary storage root was found, so files are written there. */
    public static boolean hasStorageTestRoot() {
        return !prefs().getString(ROOT_KEY, "").isEmpty();
    }

    /** True once the user granted the document tree of the secondary storage root. */
    public static boolean hasExternalStoragePermission() {
        return prefs().getBoolean("storage_test_external_storage_permission", false);
    }

    /** True when the picked tree is the whole secondary storage volume, e.g. "1234-5678:". */
    public static boolean isSecondaryStorageRoot(Uri treeUri) {
        String root = prefs().getString(ROOT_KEY, "");
        return !root.isEmpty()
                && DocumentsContract.getTreeDocumentId(treeUri).equals(new File(root).getName() + ":");
    }
}
