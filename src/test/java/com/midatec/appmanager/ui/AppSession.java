/*
 * Runs the app under Robolectric as a user would, without assertions. It installs the three test
 * apps, grants storage, launches through the launcher intent and waits for the tabs to load. It
 * then prints the toolbar title, each tab (marking the shown one) and the rows of the shown tab's
 * list, and finally draws the decor view into a PNG file. NATIVE graphics mode makes that draw
 * produce real pixels.
 */
package com.midatec.appmanager.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.midatec.app_backup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a user does, prints its main screen and saves it as a PNG.
 * Run by {@link RunApp}, not by Surefire (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    @Test
    public void run() throws Exception {
        Device.installApps();
        Device.grantStorage();
        AppListActivity activity = Device.launch();
        Device.idle(500);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText().toString().trim()
                    + (tabs.getSelectedTabPosition() == i ? " (shown)" : ""));
        }
        int shown = ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
        // Pager page 0 shows the installed apps in R.id.list. Any other page shows the APK files
        // in restore_list_view.
        ListView list = activity.findViewById(shown == 0 ? R.id.list : R.id.restore_list_view);
        // The shown list may have no adapter yet, and then no rows are printed.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + Device.rowText(list, i));
        }

        View root = activity.getWindow().getDecorView();
        // The system property "app.screenshot" overrides the output path. The default is relative
        // to the working directory.
        String png = System.getProperty("app.screenshot", "target/app.png");
        // createBitmap rejects zero sizes, so the decor view must already have been laid out with
        // a nonzero width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + new File(png).getAbsolutePath());
    }
}
