/*
 * Lists the device's installed apps with selection checkboxes, copies the chosen apps' APKs into
 * an "Archived Apps" folder under the external storage root, or starts their uninstall.
 * onCreateView wires the buttons and starts LoadAppsTask, which loads and sorts the apps off the
 * UI thread into allApps. filterApps or a debounced SearchRunnable then fills displayedApps, which
 * AppListAdapter draws. Selection is kept twice, in each AppInfo's selected flag and in
 * selectedApps, and the click listener, toggleSelectAll and the backup flow update both together,
 * while selectAllPending decides whether the next toggle selects or clears. After a load or a
 * backup, ArchivedAppsScanTask flags apps whose APK already sits in the archive folder.
 */
package com.midatec.appmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.orhanobut.logger.Logger;
import com.midatec.app_backup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.apps.AppInfo;
import app.apps.AppInfoLoader;
import app.apps.ApkStore;
import app.apps.DialogHelper;
import app.storage.StoragePrefs;
import app.storage.StorageUtils;

public class InstalledAppsFragment extends Fragment {
    private Button backupButton;
    private Button uninstallButton;
    private TextView emptyView;
    /**
     * The search last scheduled on handler, kept so the next keystroke can cancel it before it
     * runs.
     */
    private SearchRunnable pendingSearch;
    /**
     * Bound to the looper of the thread that constructs the fragment; search runnables are posted
     * here with a delay.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private AppListActivity activity;
    public ListView listView;
    /**
     * The part of allApps now on screen. The adapter reads this list directly, so every change to
     * it must be followed by updateListView to redraw.
     */
    private ArrayList<AppInfo> displayedApps;
    /**
     * Every installed app from the last load, sorted case-insensitively by name; it is refilled
     * only in LoadAppsTask.onPostExecute.
     */
    private ArrayList<AppInfo> allApps;
    /**
     * Apps the user has ticked. It mirrors each AppInfo's selected flag and gives the count on the
     * backup button and the list handed to BackupTask.
     */
    private ArrayList<AppInfo> selectedApps;
    public boolean selectionToggled;
    private AppListAdapter adapter;
    private ApkStore apkStore;
    /**
     * True means the next toggleSelectAll selects every visible app, false means it clears them;
     * each toggle flips it.
     */
    private boolean selectAllPending = true;

    /**
     * A tap flips one app's selection, changing the model flag, the row's checkbox and
     * selectedApps together so later redraws and the button count agree.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes displayedApps, since the adapter serves that list.
            AppInfo ai = (AppInfo) adapter.getItem(position);
            // The checkbox is set directly because the adapter only redraws rows on
            // notifyDataSetChanged.
            AppCompatCheckBox cb = (AppCompatCheckBox) view.findViewById(R.id.multi_checkbox);
            if (ai.isSelected()) {

                ai.setSelected(false);
                cb.setChecked(false);
                selectedApps.remove(ai);
                updateBackupLabel();

            } else {
                ai.setSelected(true);
                cb.setChecked(true);
                selectedApps.add(ai);
                updateBackupLabel();
            }
        }
    }

    /**
     * Rebuilds displayedApps from allApps, dropping an app only when it is a system app and system
     * apps are hidden. Order is kept, so the name sort survives. Example: three apps, one of them
     * a system app, with ifShowSystemApps false gives two rows.
     */
    private void filterApps(boolean ifShowSystemApps) {

        displayedApps.clear();

        for (AppInfo app : allApps) {
            if (!(app.isSystemApp() && (!ifShowSystemApps))) {
                displayedApps.add(app);
            }
        }
    }

    private void updateBackupLabel() {
        // Example: three selected apps give "Backup(3)", none gives "Backup".
        if (selectedApps.size() > 0) {
            backupButton.setText("Backup(" + selectedApps.size() + ")");
        } else {
            backupButton.setText("Backup");
        }
    }

    public void refreshList(boolean ifShowSystemApps) {
        updateListView(true, ifShowSystemApps);
    }

    /**
     * When something is selected, it empties selectedApps, deselects every visible app through
     * toggleSelectAll, redraws and returns false. With nothing selected it changes nothing and
     * returns true.
     */
    public boolean clearSelection() {
        boolean result = false;// whether processed or not
        if (selectedApps.size() > 0) {
            selectedApps.clear();
            updateBackupLabel();
            selectAllPending = false; // makes toggleSelectAll() deselect everything
            toggleSelectAll();
            updateListView(true, activity.showSystemApps);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public void loadInstalledApps() {
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind tasks started with execute().
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * With filterApps false, displayedApps is shown as it stands, such as search results. The
     * adapter is made on the first non-empty list, and later calls only notify it. An empty list
     * shows emptyView in place of the list.
     */
    public void updateListView(boolean filterApps, boolean ifShowSystemApps) {
        if (filterApps) {
            filterApps(ifShowSystemApps);
        }
        if (displayedApps.size() > 0) {
            if (adapter == null) {
                adapter = new AppListAdapter(activity);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the fragment's displayedApps directly, so it always reflects that list's current
     * contents.
     */
    private class AppListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AppListAdapter(Activity act) {
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return displayedApps.size();
        }

        public Object getItem(int position) {
            return displayedApps.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the click listener finds items by position instead.
            return 0;
        }

        /**
         * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        public class ViewHolder {
            ImageView imageView;
            TextView titleView;
            TextView archivedView;
            TextView versionView;
            TextView fileSizeView;
            AppCompatCheckBox checkBox;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder viewHolder;
            // Inflates only when there is no recycled row. Typefaces are set once here because a
            // recycled row keeps them.
            if (vi == null) {
                viewHolder = new ViewHolder();
                vi = inflater.inflate(R.layout.installed_fragment_list_child, null);
                viewHolder.imageView = (ImageView) vi.findViewById(R.id.imageview1);
                viewHolder.titleView = (TextView) vi.findViewById(R.id.titleTxt);
                viewHolder.archivedView = (TextView) vi.findViewById(R.id.archivedTxt);
                viewHolder.versionView = (TextView) vi.findViewById(R.id.versionTxt);
                viewHolder.fileSizeView = (TextView) vi.findViewById(R.id.filesizeTxt);
                viewHolder.checkBox = (AppCompatCheckBox) vi.findViewById(R.id.multi_checkbox);
                viewHolder.titleView.setTypeface(MyApplication.instance.getRegularTypeface());
                viewHolder.archivedView.setTypeface(MyApplication.instance.getRegularTypeface());
                viewHolder.versionView.setTypeface(MyApplication.instance.getRegularTypeface());
                viewHolder.fileSizeView.setTypeface(MyApplication.instance.getRegularTypeface());
                vi.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vi.getTag();
            }

            AppInfo ai = displayedApps.get(position);

            // Picasso loads the icon from a key built from the package name, showing the
            // placeholder while loading and on failure.
            MyApplication.picasso.load("app-icon-apk:" + ai.getPackageName())
                    .placeholder(R.drawable.apk_placeholder)
                    .error(R.drawable.apk_placeholder)
                    .into(viewHolder.imageView);

            viewHolder.titleView.setText(ai.getName());
            viewHolder.versionView.setText("v " + ai.getVersionName());
            viewHolder.fileSizeView.setText(ai.getSizeText() + " | " + ai.getDateText());
            // Both branches set visibility because a recycled row still shows the previous app's
            // state.
            if (ai.isArchived()) {
                viewHolder.archivedView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.archivedView.setVisibility(View.GONE);
            }
            // The checkbox is reset from the model on every bind, since the view may come from
            // another app's row.
            if (ai.isSelected()) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            return vi;
        }

    }

    /**
     * Asks the media scanner to index the copied APK so the media store sees the new file; the
     * listener only logs completion.
     */
    protected void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger.i("onScanCompleted :: " + path);
            }
        });
    }

    /**
     * Debounces typing: each non-empty query cancels the pending one and runs 500 ms later, so
     * only the last query in a burst filters the list. An empty or null query cancels the pending
     * one and restores the full filtered list straight away.
     */
    public void filterBySearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            if (pendingSearch != null) {
                handler.removeCallbacks(pendingSearch);
            }
            pendingSearch = new SearchRunnable(query);
            // Example: typing "c", "ch", "chr" less than 500 ms apart leaves only the "chr" search
            // to run.
            handler.postDelayed(pendingSearch, 500);
        } else {
            handler.removeCallbacks(pendingSearch);
            // Refilters allApps with the current system-app setting, bringing back every app the
            // last search hid.
            updateListView(true, activity.showSystemApps);
        }
    }

    /**
     * Runs on the handler's thread once the delay passes. It applies the same system-app rule as
     * filterApps plus a case-insensitive substring match on the name.
     */
    private class SearchRunnable implements Runnable {
        private String query;

        public SearchRunnable(String str) {
            this.query = str;
        }

        @Override
        public void run() {
            displayedApps.clear();
            // Lower-cases with the default locale, as the names are below, so both sides compare
            // alike.
            query = query.toLowerCase();
            for (AppInfo app : allApps) {
                if (!((!activity.showSystemApps) && app.isSystemApp())) {
                    // Example: query "Map" becomes "map" and keeps "Maps Viewer" and "Roadmap".
                    if (app.getName().toLowerCase().contains(query)) {
                        displayedApps.add(app);
                    }
                }
            }
            // Passes false so updateListView does not refilter and wipe out the search results
            // just built.
            updateListView(false, activity.showSystemApps);
        }
    }

    /**
     * Starts from an empty selectedApps, then either marks and adds every app that passes the
     * system-app rule or unmarks them all. Apps hidden by the rule keep their flag. It walks
     * allApps, not displayedApps, so an active search does not narrow it. Example: pending true
     * with ten visible apps leaves ten in selectedApps, the label "Backup(10)" and the flag false.
     */
    public void toggleSelectAll() {
        selectedApps.clear();
        if (selectAllPending) {
            for (AppInfo app : allApps) {
                if (!(activity.showSystemApps) && app.isSystemApp()) {
                    continue;
                }
                app.setSelected(true);
                selectedApps.add(app);
            }
            selectAllPending = false;
        } else {
            for (AppInfo app : allApps) {
                if (!(activity.showSystemApps) && app.isSystemApp()) {
                    continue;
                }
                app.setSelected(false);
                selectedApps.remove(app);
            }
            selectAllPending = true;
        }
        // Redraws without refiltering, so a search result stays on screen with its new checkbox
        // states.
        updateListView(false, activity.showSystemApps);
        updateBackupLabel();
    }

    /**
     * Reads and sorts the installed apps in the background, then swaps them into allApps on the UI
     * thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {

            ArrayList<AppInfo> apps = AppInfoLoader.getInstalledApps(activity);
            // Sorting in the background keeps the UI thread free, and allApps arrives already in
            // order.
            Collections.sort(apps, new AppNameComparator());
            return apps;
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> result) {

            super.onPostExecute(result);
            // allApps is replaced on the UI thread, after sorting, so it holds the old list or the
            // complete new one.
            allApps.clear();
            allApps.addAll(result);
            updateListView(true, activity.showSystemApps);
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            selectAllPending = false; // makes toggleSelectAll() deselect everything
            // The toggle clears every flag, so a fresh list starts unselected and the next toggle
            // selects all.
            toggleSelectAll();
            // Started only once displayedApps is filled, since the scan copies that list when
            // constructed. execute() queues it on the serial executor.
            new ArchivedAppsScanTask().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list and empty view are hidden while loading, so neither shows stale contents.
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

    }

    /**
     * Marks displayed apps whose package has an APK in the archive folder. Only apps in
     * displayedApps when the task is made are marked; a search meanwhile does not change them.
     */
    private class ArchivedAppsScanTask extends AsyncTask<Void, Void, Void> {
        /**
         * The copy is made at construction, which happens on the UI thread, so the background loop
         * never reads a list the UI is changing.
         */
        private final ArrayList<AppInfo> apps = new ArrayList<AppInfo>(displayedApps);

        @Override
        protected Void doInBackground(Void... params) {


            // Same folder that BackupTask writes to.
            File archivedapps = new File(StorageUtils.findExternalStorageRoot(activity) + "/Archived Apps");
            // listFiles gives null when the folder is missing or cannot be read, and the loop is
            // then skipped.
            File[] files = archivedapps.listFiles();
            PackageInfo packageInfo = null;
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".apk")) {
                        try {
                            // getPackageArchiveInfo parses the APK and can return null for a file
                            // it cannot read. The packageName access then throws, and the catch
                            // logs it and moves to the next file.
                            packageInfo = activity.getPackageManager().getPackageArchiveInfo(file.toString(), 0);
                            for (AppInfo appInfo : apps) {
                                if (appInfo.getPackageName() != null && packageInfo.packageName.equals(appInfo.getPackageName())) {
                                    appInfo.setArchived(true);
                                    // Stops at the first app with that package name.
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Refilters and redraws so rows show the new archived labels.
            updateListView(true, activity.showSystemApps);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }


    /**
     * Copies the installed APK of each selected app in the given list into the archive folder,
     * showing each app's name in a progress dialog. It returns the number of failed copies.
     */
    private class BackupTask extends AsyncTask<ArrayList<AppInfo>, String, Integer> {
        private ProgressDialog progressDialog;
        private String sdcardPath;

        @Override
        protected Integer doInBackground(ArrayList<AppInfo>... appsToBackup) {

            // Each app has its own try, so a failed copy is counted and the remaining copies go on.
            // The count tells onPostExecute whether the backup completed.
            int failed = 0;
            sdcardPath = StorageUtils.findExternalStorageRoot(activity);
            Logger.i("sdcardPath :: " + sdcardPath);

            // Only the first argument is used, and entries whose selected flag is false are
            // skipped.
            for (int i = 0; i < appsToBackup[0].size(); i++) {
                if (appsToBackup[0].get(i).isSelected()) {
                    try {
                        publishProgress(appsToBackup[0].get(i).getName());
                        PackageManager pm = getActivity().getPackageManager();
                        // The package lookup yields sourceDir, the path of the installed APK that
                        // is copied.
                        PackageInfo packageInfo = pm.getPackageInfo(appsToBackup[0].get(i).getPackageName(), 0);
                        String apkSrc = packageInfo.applicationInfo.sourceDir;

                        File destDir = new File(sdcardPath + "/Archived Apps");
                        // The folder is created on the first backup when it is not there yet.
                        if (!destDir.exists()) {
                            ApkStore.createDirectory(destDir);
                        }
                        // Example: name "A/B Tools" at version "2.1.0" becomes "A/B Tools" with
                        // the slash replaced, giving "A B Tools v2_1_0.apk". The slash is replaced
                        // so a name cannot point into a subfolder.
                        String apkDest = sdcardPath
                                + "/Archived Apps/"
                                + appsToBackup[0].get(i).getName().replace("/", " ") + " v" + appsToBackup[0].get(i).getVersionName().replace(".", "_") + ".apk";

                        apkStore.copyFile(apkSrc, apkDest);

                        scanMediaFile(apkDest);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed++;
                    }
                }
            }
            return failed;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            // A non-zero count picks the failure text with that count; otherwise the completion
            // text. Either is followed by the folder path.
            DialogHelper.showInfoDialog(activity, activity.getString(R.string.info), (result > 0
                            ? activity.getString(R.string.backup_failed, result) : activity.getString(R.string.backup_completed)) + " " + sdcardPath
                            + "/Archived Apps",
                    activity.getString(R.string.Ok));
            // Resets the selection after the backup. The toggle with pending false clears every
            // flag, ready for the next select-all.
            selectedApps.clear();
            selectAllPending = false; // makes toggleSelectAll() deselect everything
            toggleSelectAll();
            updateBackupLabel();
            // Lets the activity reload its own APK list, which now includes the new copies.
            activity.refreshApkList();
            updateListView(true, activity.showSystemApps);
            // Rescans on the thread pool so the newly copied apps get their archived label.
            new ArchivedAppsScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Shows the name of the app being copied now.
            progressDialog.setMessage(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", activity.getString(R.string.backup_loading_msg));
        }

    }

    private class AppNameComparator implements Comparator<AppInfo> {
        /**
         * Example: "apple" sorts before "Banana" because case is ignored.
         */
        public int compare(AppInfo a, AppInfo b) {
            return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AppListActivity, or this cast throws.
        activity = (AppListActivity) getActivity();
        View v = inflater.inflate(R.layout.installed_fragment, container, false);
        backupButton = (Button) v.findViewById(R.id.btnBackup);
        uninstallButton = (Button) v.findViewById(R.id.btnUninstall);
        emptyView = (TextView) v.findViewById(R.id.imgNoFiles);
        progressBar = (ProgressBar) v.findViewById(R.id.loading_progress);
        // The lists are created before loadInstalledApps and before any listener can fire, since
        // all of them read these lists.
        displayedApps = new ArrayList<AppInfo>();
        allApps = new ArrayList<AppInfo>();
        selectedApps = new ArrayList<AppInfo>();
        listView = (ListView) v.findViewById(R.id.list);
        listView.setOnItemClickListener(new ItemClickListener());
        apkStore = new ApkStore();
        backupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // When a storage test root is set but external access is missing, it asks for SD
                // card access and stops. The request-code-42 branch of onActivityResult clicks
                // this button again after a suitable folder is picked.
                if (StoragePrefs.hasStorageTestRoot()) {
                    if (!StoragePrefs.hasExternalStoragePermission()) {
                        // requesting permission
                        StorageUtils.showSdCardPermissionDialog(InstalledAppsFragment.this);
                        return;
                    }
                }

                if (selectedApps.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.Confirmation);
                    builder.setMessage(String.format(activity.getString(R.string.want_to_backup), selectedApps.size()));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the live selectedApps list, wrapped in an array for the
                            // varargs parameter.
                            new BackupTask().execute(new ArrayList[]{selectedApps});
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();

                } else {
                    DialogHelper.showMessage(activity, "select app to back up");
                }
            }
        });
        uninstallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (selectedApps.size() > 0) {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(R.string.Confirmation);
                    b.setMessage("Want to uninstall " + selectedApps.size() + " items");
                    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts one uninstall screen per selected app, all with request code
                            // 0. Each result reaches the else branch of onActivityResult, which
                            // reloads the list.
                            for (AppInfo appInfo : selectedApps) {
                                Uri packageUri = Uri.parse("package:" + appInfo.getPackageName());
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                startActivityForResult(uninstallIntent, 0);
                            }
                        }
                    });
                    b.setNegativeButton(R.string.cancel, null);
                    b.create().show();

                } else {
                    DialogHelper.showMessage(activity, "select app to uninstall");
                }
            }
        });
        loadInstalledApps();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 42 is the one used here to launch ACTION_OPEN_DOCUMENT_TREE.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                if (StoragePrefs.isSecondaryStorageRoot(data.getData())) {
                    activity.grantUriPermission(activity.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A persistable grant keeps read and write access to the tree after the app
                    // restarts.
                    activity.getContentResolver()
                            .takePersistableUriPermission(treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Stores the tree URI and the permission flag in the activity's preferences;
                    // commit writes them before the retried click reads them.
                    activity.prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    activity.prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                    backupButton.performClick(); // calling the backup button click again
                } else {
                    // The picked folder is not the secondary storage root, so the user is told and
                    // offered the picker again.
                    DialogHelper.showConfirmDialog(
                            activity,
                            getString(R.string.Info),
                            getString(R.string.please_select_only_sdcard),
                            getString(R.string.continue_txt),
                            getString(R.string.cancel),
                            new DialogHelper.DialogCallback() {

                                @Override
                                public void onConfirm() {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, 42);
                                }
                            });
                }
            } else {
                // no folder was chosen
                DialogHelper.showConfirmDialog(
                        activity,
                        getString(R.string.Info),
                        getString(R.string.must_select_only_sdcard),
                        getString(R.string.continue_txt),
                        getString(R.string.cancel),
                        new DialogHelper.DialogCallback() {

                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 42);
                            }
                        });
            }
        } else {
            // Any other request code, such as the uninstall results, reloads the list so removed
            // apps drop out.
            loadInstalledApps();
        }
    }

}
