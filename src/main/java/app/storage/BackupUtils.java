package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import java.io.File;

public class BackupUtils {

    /**
     * Records the root of the secondary storage volume, or its absence, in prefs. The app's files
     * folder on each volume is <root>/Android/data/<package>/files; the first is the primary one.
     */
    public static void refreshStorageRoot(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit().remove(StoragePrefs.ROOT_KEY);
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            String path = dirs[i] == null ? "" : dirs[i].getAbsolutePath();
            if (path.contains("/Android/")) {
                editor.putString(StoragePrefs.ROOT_KEY, path.substring(0, path.indexOf("/Android/")));
                break;
            }
        }
        editor.apply();
    }
}
