/*
 * About screen showing typefaced header texts and a fixed list of six other apps. onCreate fills
 * appInfos and then sets AppsAdapter, which reads the list by position and binds icon, title and
 * description into recycled rows. Tapping a row fetches its AppInfo through the adapter and opens
 * that package's page via AppUtils.openAppPage.
 */
package com.midatec.appmanager.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.apps.AppUtils;

import com.midatec.app_backup.R;

import java.util.ArrayList;

public class OurAppsActivity extends BaseActivity {
    private ListView listView;
    private TextView titleText;
    private TextView versionText;
    private TextView developerText;
    private TextView companyText;
    /**
     * Filled only in onCreate; the adapter reads this list directly, so changing it alters the
     * rows.
     */
    private ArrayList<AppInfo> appInfos = new ArrayList<>();
    private AppsAdapter appsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.our_apps_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        configureActionBar(getSupportActionBar());
        setTitle(getString(R.string.about));


        titleText = (TextView) findViewById(R.id.app_title);
        versionText = (TextView) findViewById(R.id.version_name);
        developerText = (TextView) findViewById(R.id.developed_by);
        companyText = (TextView) findViewById(R.id.company_name);

        // Relies on MyApplication.onCreate having loaded the typefaces, which runs before any
        // activity.
        titleText.setTypeface(MyApplication.instance.getBoldTypeface());
        versionText.setTypeface(MyApplication.instance.getRegularTypeface());
        developerText.setTypeface(MyApplication.instance.getRegularTypeface());
        companyText.setTypeface(MyApplication.instance.getRegularTypeface());


        listView = (ListView) findViewById(R.id.other_notify_listview);
        listView.setOnItemClickListener(new ItemClickListener());

        // The order of these adds is the order of the rows.
        appInfos.add(new AppInfo("Files Cleaner", "Is your mobile phone is running out of space?, " +
                "Files cleaner allows you to create free space in internal memory as well as SD card in just few minutes " +
                "and removes unnecessary junk files and unused files and unusable folders.", "com.midatec.filecleaner", R.drawable.files_cleaner_icon));
        appInfos.add(new AppInfo("Move files to sdcard", "Move files to SD Card is fast solution to move your files from internal memory to SD card with one click.", "com.midatec.move_sdcard", R.drawable.move_to_sdcard_icon));
        appInfos.add(new AppInfo("Duplicate file finder", "Find duplicate images, videos, musics, etc,. Download this and you will find it's needful.", "com.midatec.duplicate_finder", R.drawable.duplicate_finder_icon));
        appInfos.add(new AppInfo("Photo/Image Resizer", "The easy-to-use Photo/Image Resizer is a perfect choice for quickly reduce your picture size or resolution.", "com.midatec.imageresizer", R.drawable.photo_resizer_icon));
        appInfos.add(new AppInfo("Photo / Video Locker", "Photo / Video Locker is your personal gallery where you can keep your most memorable photos and videos", "com.midatec.gallerylocker", R.drawable.photo_video_locker_icon));
        appInfos.add(new AppInfo("Document manager", "List your all document files in a single place, organize ms word, power point, excel, pdf, zip, rar and text files." , "com.midatec.docmanager", R.drawable.document_manager_icon));
        appsAdapter = new AppsAdapter();
        listView.setAdapter(appsAdapter);

    }

    /**
     * The up arrow finishes the screen; returning true for every item means none reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes the same list the adapter binds from.
            AppInfo model = (AppInfo) appsAdapter.getItem(position);
            AppUtils.openAppPage(OurAppsActivity.this, model.packageName);
        }

    }

    /**
     * Plain holder for one row; packageName is what a click opens.
     */
    class AppInfo {
        String name;
        String description;
        String packageName;
        int iconRes;

        public AppInfo(String name, String description, String pckName, int drawableId) {
            this.name = name;
            this.description = description;
            this.packageName = pckName;
            this.iconRes = drawableId;
        }
    }

    private class AppsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView description;
        }

        public AppsAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return appInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return appInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used here; the click listener works from the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;
            // A row is inflated and its typefaces set only when there is no view to recycle; a
            // recycled row gets its holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.our_apps_activity_items, null);
                holder.icon = (ImageView) view.findViewById(R.id.imageview1);
                holder.title = (TextView) view.findViewById(R.id.title_txt);
                holder.description = (TextView) view.findViewById(R.id.description_txt);
                holder.title.setTypeface(MyApplication.instance.getRegularTypeface());
                holder.description.setTypeface(MyApplication.instance.getRegularTypeface());
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is rebound each time, since a recycled row still shows its previous
            // item.
            AppInfo model = appInfos.get(position);

            holder.icon.setImageResource(model.iconRes);
            holder.title.setText(model.name);
            holder.description.setText(model.description);

            return view;

        }
    }
}
