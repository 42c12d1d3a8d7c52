package app.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.storage.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Reads the installed apps and the APK files on the storage. */
public class AppInfoLoader {

    /** Every installed package, with the size of its APK and the date of its last update. */
    public static ArrayList<AppInfo> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            apps.add(new AppInfo(app.loadLabel(pm).toString(), info.packageName, app.sourceDir,
                    info.versionName, FileSizeFormatter.format(new File(app.sourceDir).length(), true),
                    dateText(info.lastUpdateTime), (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        }
        return apps;
    }

    /**
     * Every .apk file under the storage root. Those in an "Archived Apps" folder are marked
     * archived; a file that is not a readable APK is listed under its file name.
     */
    public static ArrayList<AppInfo> findApkFiles(Context context) {
        ArrayList<AppInfo> apks = new ArrayList<>();
        addApkFiles(context.getPackageManager(), new File(StorageUtils.findExternalStorageRoot(context)), apks);
        return apks;
    }

    private static void addApkFiles(PackageManager pm, File dir, ArrayList<AppInfo> apks) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addApkFiles(pm, file, apks);
            } else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                String path = file.getPath();
                PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                String name = file.getName();
                String packageName = "";
                String versionName = "";
                if (info != null) {
                    // The label and icon are read from the archive at these paths.
                    info.applicationInfo.sourceDir = path;
                    info.applicationInfo.publicSourceDir = path;
                    name = info.applicationInfo.loadLabel(pm).toString();
                    packageName = info.packageName;
                    versionName = info.versionName;
                }
                AppInfo apk = new AppInfo(name, packageName, path, versionName,
                        FileSizeFormatter.format(file.length(), true), dateText(file.lastModified()), false);
                apk.setArchived("Archived Apps".equals(dir.getName()));
                apks.add(apk);
            }
        }
    }

    private static String dateText(long time) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(time));
    }
}
