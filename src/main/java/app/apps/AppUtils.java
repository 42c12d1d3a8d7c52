package app.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;

public class AppUtils {

    /** 0 keeps the light theme; any other value turns night mode on. */
    public static void setNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode == 0
                ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
    }

    /** Opens the store page of the package. */
    public static void openAppPage(Context context, String packageName) {
        openUrl(context, "market://details?id=" + packageName);
    }

    /** Opens the store page of this app. */
    public static void rateApp(Activity activity) {
        openAppPage(activity, activity.getPackageName());
    }

    public static void shareApp(Activity activity, String message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(share, "Share"));
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
