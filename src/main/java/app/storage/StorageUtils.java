package app.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * Where backups are written and APK files are looked for, and the picker that grants access to
 * the secondary storage.
 */
public class StorageUtils {

    /** The secondary storage root when there is one, else the primary external storage. */
    public static String findExternalStorageRoot(Context context) {
        String root = PreferenceManager.getDefaultSharedPreferences(context).getString(StoragePrefs.ROOT_KEY, "");
        return root.isEmpty() ? Environment.getExternalStorageDirectory().getAbsolutePath() : root;
    }

    /** Opens the document-tree picker; the fragment gets the result with request code 42. */
    public static void showSdCardPermissionDialog(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
    }
}
