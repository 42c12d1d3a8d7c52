package app.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import app.storage.StoragePrefs;

import com.midatec.appmanager.ui.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and deletes APK files. Paths on the secondary storage root go through the document tree
 * that the user granted there (stored under "storage_test_external_uri"); others are plain files.
 */
public class ApkStore {

    public void copyFile(String src, String dest) throws IOException {
        DocumentFile doc = document(dest, true, false);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = doc == null ? new FileOutputStream(dest)
                     : MyApplication.getAppContext().getContentResolver().openOutputStream(doc.getUri())) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Returns 0 when the file is gone afterwards, 1 when it is still there. */
    public int deleteFile(String path) {
        DocumentFile doc = document(path, false, false);
        if (doc != null) {
            doc.delete();
        } else {
            new File(path).delete();
        }
        return new File(path).exists() ? 1 : 0;
    }

    public static void createDirectory(File dir) {
        if (document(dir.getPath(), true, true) == null) {
            dir.mkdirs();
        }
    }

    /**
     * The document at path in the granted tree, or null when path is not under the secondary
     * storage root or no tree is granted. With create, missing folders on the way are made, and
     * a missing last part as a folder or as a file.
     */
    private static DocumentFile document(String path, boolean create, boolean folder) {
        Context context = MyApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String root = prefs.getString(StoragePrefs.ROOT_KEY, "");
        String tree = prefs.getString(StoragePrefs.TREE_URI_KEY, null);
        if (root.isEmpty() || tree == null || !path.startsWith(root + "/")) {
            return null;
        }
        DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        String[] parts = path.substring(root.length() + 1).split("/");
        for (int i = 0; i < parts.length && doc != null; i++) {
            DocumentFile next = doc.findFile(parts[i]);
            if (next == null && create) {
                boolean file = i == parts.length - 1 && !folder;
                next = file ? doc.createFile("application/vnd.android.package-archive", parts[i])
                        : doc.createDirectory(parts[i]);
            }
            doc = next;
        }
        return doc;
    }
}
