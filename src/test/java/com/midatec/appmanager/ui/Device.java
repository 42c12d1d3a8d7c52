package com.midatec.appmanager.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.midatec.app_backup.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The emulated device that the start and the tests run the app on. */
final class Device {
    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Copies the test APK of that name (camera, notes, systemui) to file. */
    static File copyApk(String name, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = Device.class.getResourceAsStream("/" + name + ".apk")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Installs the test APK of that name as an app with that label and version. */
    static void install(String name, String packageName, String label, String version, boolean system)
            throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.lastUpdateTime = 1_699_963_200_000L; // 14 Nov 2023, noon UTC
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = copyApk(name, new File(app().getFilesDir(), name + ".apk")).getPath();
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Camera and Notes, the system app System UI, and Notes' APK file on the storage. */
    static void installApps() throws Exception {
        install("camera", "com.example.camera", "Camera", "1.2", false);
        install("notes", "com.example.notes", "Notes", "2.0", false);
        install("systemui", "com.example.systemui", "System UI", "3.1", true);
        copyApk("notes", new File(Environment.getExternalStorageDirectory(), "Download/notes.apk"));
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the app as the launcher does, and waits until its tabs have loaded. */
    static AppListActivity launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        AppListActivity activity = (AppListActivity) Robolectric.buildActivity(main, launcher).setup().get();
        waitFor(() -> loaded(activity));
        return activity;
    }

    /** The installed apps are shown, and the APK files too when storage is granted. */
    private static boolean loaded(AppListActivity activity) {
        View apkList = activity.findViewById(R.id.restore_list_view);
        View progress = activity.findViewById(R.id.loading_progress);
        return progress != null && progress.getVisibility() == View.GONE && apkList != null
                && (!activity.storageGranted || !"Loading...".contentEquals(
                ((TextView) ((View) apkList.getParent()).findViewById(R.id.imgNoFiles)).getText()));
    }

    /** Runs the main looper, with background tasks going on, until done (at most 5 s). */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle(50);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scrolls to the row at position and taps it. */
    static void tap(ListView list, int position) {
        list.setSelection(position);
        idle(50);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle(50);
    }

    /** The rows the list shows, each as rowText gives it. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(rowText(list, i));
        }
        return rows;
    }

    static Menu menu(AppListActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog: android.R.id.button1 is the positive one. */
    static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(50);
    }

    /** Chooses the item with that title in the popup menu that is shown. */
    static void choose(String title) {
        ListView items = find(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, 0);
            }
        }
        idle(50);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The kind of drawable the row's icon shows, once Picasso has loaded it (at most 5 s). */
    static String icon(ListView list, int position) {
        Supplier<String> kind = () -> ((ImageView) list.getChildAt(position).findViewById(R.id.imageview1))
                .getDrawable().getClass().getSimpleName();
        waitFor(() -> kind.get().equals("PicassoDrawable"));
        return kind.get();
    }

    /** The texts a row shows, joined by " / ". */
    static String rowText(ListView list, int position) {
        StringBuilder text = new StringBuilder();
        texts(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " / " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
