/*
 * Turns an "app-icon-apk:" URI into a bitmap for Picasso. canHandleRequest claims only that
 * scheme, and load picks the source from the key after the colon: a key ending in ".apk" is read
 * as an archive on disk, and any other key as an installed package name. Either way the icon
 * drawable is painted onto a new ARGB bitmap, and the result is reported as loaded from disk.
 * Lookup failures leave load as IOException.
 */
package app.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Loads app icons for Picasso. "app-icon-apk:<package name>" is the icon of that installed app;
 * "app-icon-apk:<path of an .apk file>" is the icon inside that file.
 */
public class AppIconHandler extends RequestHandler {
    private final PackageManager pm;

    public AppIconHandler(Context context) {
        pm = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "app-icon-apk".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        String key = request.uri.getSchemeSpecificPart();
        Drawable icon;
        // The match is case-sensitive, so "NOTES.APK" falls through to the package lookup.
        // Example: "app-icon-apk:/sdcard/Download/notes.apk" gives the key
        // "/sdcard/Download/notes.apk".
        if (key.endsWith(".apk")) {
            PackageInfo info = pm.getPackageArchiveInfo(key, 0);
            if (info == null) {
                throw new IOException("Not an APK: " + key);
            }
            // loadIcon reads resources through these paths, so both must point at the archive
            // before the call.
            info.applicationInfo.sourceDir = key;
            info.applicationInfo.publicSourceDir = key;
            icon = info.applicationInfo.loadIcon(pm);
        } else {
            try {
                icon = pm.getApplicationInfo(key, 0).loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
                // Wrapped so that an uninstalled package still fails through load's IOException.
                throw new IOException(e);
            }
        }
        // A drawable without intrinsic size reports -1, and createBitmap rejects sizes below 1.
        // For example, -1 × -1 becomes a 1 × 1 bitmap.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // draw paints only inside the bounds, so without this the bitmap would stay blank.
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
