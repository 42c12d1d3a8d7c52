/*
 * Lists APK files found on storage, lets the user filter them and acts on a chosen one through a
 * popup menu. LoadingTask fills allItems off the UI thread, sorted by name, then copies it into
 * visibleItems, the list the adapter actually draws. A search query instead refills visibleItems
 * from allItems, delayed through a Handler. updateList chooses between the list and the
 * empty-state text and creates the adapter lazily. ItemMenuListener and DeleteConfirmListener
 * reach back into allItems, apkStore and updateList after a delete, and onActivityResult handles
 * the storage tree picker result for request code 42.
 */
package com.midatec.appmanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import app.storage.StoragePrefs;
import app.apps.AppInfo;
import app.apps.AppInfoLoader;
import app.apps.ApkStore;
import app.apps.DialogHelper;

import com.orhanobut.logger.Logger;
import com.midatec.app_backup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArchivedFragment extends Fragment {

    public ListView listView;
    /**
     * True while a non-empty query is active; SearchTask and LoadingTask read it to decide whether
     * to keep the filtered list or rebuild it from allItems.
     */
    public boolean filtering = false;
    /**
     * Every APK found by the last load, sorted by name; package-private so DeleteConfirmListener
     * can drop a deleted item.
     */
    ArrayList<AppInfo> allItems;
    AppListActivity activity;
    ApkStore apkStore;
    private ArchiveAdapter adapter;
    /**
     * What the adapter shows: either a copy of allItems or the matches of the current query.
     */
    private ArrayList<AppInfo> visibleItems;
    private TextView emptyView;

    /**
     * Bound to the looper of the thread that creates the fragment; used only to delay SearchTask.
     */
    private Handler handler = new Handler();
    /**
     * Latest scheduled search, kept so a newer query can cancel it and a finished load can rerun
     * it.
     */
    private SearchTask pendingSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be an AppListActivity or this cast throws; its storageGranted,
        // searchByName and prefs are read later.
        activity = (AppListActivity) getActivity();

        View rootView = inflater.inflate(R.layout.archived_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.restore_list_view);
        listView.setOnItemClickListener(new ItemClickListener());

        emptyView = (TextView) rootView.findViewById(R.id.imgNoFiles);

        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();

        apkStore = new ApkStore();

        // Without storage access nothing loads here; loadItems is public so it can be started once
        // access exists.
        if (activity.storageGranted) {
            loadItems();
        }

        return rootView;
    }

    /**
     * With reset true, visibleItems is rebuilt from allItems first; with false, whatever a search
     * left in it is shown as is. The adapter is created only once the list has at least one item,
     * and later calls just notify it.
     */
    final void updateList(boolean reset) {
        if (reset) {
            resetVisibleItems();
        }

        if (visibleItems.size() > 0) {
            if (adapter == null) {
                adapter = new ArchiveAdapter(activity);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            // Empty list: the text view replaces the list, so it shows whatever text LoadingTask
            // last set.
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Also clears each item's selection flag, so a full reset never carries selections over.
     */
    private void resetVisibleItems() {
        visibleItems.clear();

        for (AppInfo item : allItems) {
            item.setSelected(false);
            visibleItems.add(item);
        }
    }

    /**
     * The menu is anchored to the row's more icon, and each click goes to an ItemMenuListener
     * bound to this item.
     */
    private void showItemMenu(ImageView v, AppInfo item) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.archived_fragment_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new ItemMenuListener(this, item));
        popupMenu.show();
    }

    public void loadItems() {

        new LoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Asks the system media scanner to rescan one path; DeleteConfirmListener calls it after
     * removing a file, and the callback only logs.
     */
    protected void scanMedia(String path) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.i("onScanCompleted :: " + path);
                    }
                });
    }

    /**
     * An empty or null query stops filtering and restores the full list at once; pendingSearch is
     * left as it is, and LoadingTask only reruns it while filtering is true.
     */
    public void setSearchQuery(String query) {

        if (!TextUtils.isEmpty(query)) {
            filtering = true;

            // Debounce: only the latest query runs, 500 ms after the last change
            if (pendingSearch != null) {
                handler.removeCallbacks(pendingSearch);
            }

            pendingSearch = new SearchTask(query);
            handler.postDelayed(pendingSearch, 500);
        } else {
            filtering = false;
            updateList(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 42 is handled, the code the picker is relaunched with below; anything
        // else is just logged.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();

                // Accepted only if the chosen tree is the secondary storage root; read and write
                // access is persisted across restarts, and the URI plus a granted flag are saved
                // with commit, which writes synchronously.
                if (StoragePrefs.isSecondaryStorageRoot(data.getData())) {
                    activity.grantUriPermission(activity.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    activity.getContentResolver().takePersistableUriPermission(treeUri,
                             Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                     Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    activity.prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    activity.prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                } else {
                    // Wrong folder: confirming relaunches the tree picker with the same code, so
                    // this method runs again with the new choice.
                    DialogHelper.showConfirmDialog(activity,
                            getString(R.string.Info),
                            getString(R.string.please_select_only_sdcard),
                            getString(R.string.continue_txt),
                            getString(R.string.cancel),
                            new DialogHelper.DialogCallback() {

                                @Override
                                public void onConfirm() {

                                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    ArchivedFragment.this.startActivityForResult(i, 42);
                                }
                            });

                }
            } else {
                // Picker cancelled or failed: same retry loop, with a message that the card must
                // be selected.
                DialogHelper.showConfirmDialog(activity,
                        getString(R.string.Info),
                        getString(R.string.must_select_only_sdcard),
                        getString(R.string.continue_txt),
                        getString(R.string.cancel),
                        new DialogHelper.DialogCallback() {

                            @Override
                            public void onConfirm() {

                                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                ArchivedFragment.this.startActivityForResult(i, 42);
                            }
                        });

            }
        } else {
            Logger.i("failed");
        }

    }

    /**
     * Reads the fragment's visibleItems directly, so callers change that list and then notify,
     * which updateList does.
     */
    class ArchiveAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ArchiveAdapter(Activity activity) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return visibleItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View childView, ViewGroup parent) {
            View v = childView;
            ViewHolder holder;

            // Rows are recycled: inflation, view lookups and typefaces happen only for a new row,
            // and a reused row gets its ViewHolder back from the tag.
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.archived_fragment_list_child, null);

                holder.iconView = (ImageView) v.findViewById(R.id.imageview1);
                holder.moreView = (ImageView) v.findViewById(R.id.more);
                holder.titleView = (TextView) v.findViewById(R.id.titleTxt);
                holder.archivedView = (TextView) v.findViewById(R.id.archivedTxt);
                holder.versionView = (TextView) v.findViewById(R.id.versionTxt);
                holder.sizeView = (TextView) v.findViewById(R.id.filesizeTxt);

                holder.titleView.setTypeface(MyApplication.instance.getRegularTypeface());
                holder.archivedView.setTypeface(MyApplication.instance.getRegularTypeface());
                holder.versionView.setTypeface(MyApplication.instance.getRegularTypeface());
                holder.sizeView.setTypeface(MyApplication.instance.getRegularTypeface());

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            AppInfo item = visibleItems.get(pos);

            // The icon request URI is the APK path after an "app-icon-apk:" prefix; the
            // placeholder shows while loading and if loading fails.
            MyApplication.picasso.load("app-icon-apk:" + item.getPath())
                    .placeholder(R.drawable.apk_placeholder)
                    .error(R.drawable.apk_placeholder)
                    .into(holder.iconView);

            holder.titleView.setText(item.getName());

            holder.versionView.setText("v " + item.getVersionName());
            holder.sizeView.setText(item.getSizeText() + " | " + item.getDateText());

            // The archived label is hidden explicitly, since a recycled row may still show it from
            // an earlier item.
            if (item.isArchived()) {
                holder.archivedView.setVisibility(View.VISIBLE);
            } else {
                holder.archivedView.setVisibility(View.GONE);
            }

            return v;
        }

        public class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView archivedView;
            TextView versionView;
            TextView sizeView;
            ImageView moreView;

        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Any tap on a row opens the same menu, anchored to that row's more icon rather than
            // the tapped point.
            AppInfo item = visibleItems.get(position);
            ImageView ivMore = (ImageView) view.findViewById(R.id.more);
            showItemMenu(ivMore, item);
        }
    }

    private class LoadingTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            Logger.i("LoadingTask");
            // The loader's result is handed to onPostExecute, so allItems is only changed on the
            // UI thread; rows already shown come from visibleItems until then.
            ArrayList<AppInfo> items = AppInfoLoader.findApkFiles(activity);
            Collections.sort(items, new NameComparator());
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the rebuilt visibleItems and the adapter are only changed
            // there. A query typed while loading is applied to the new list.
            allItems.clear();
            allItems.addAll(result);
            if (filtering && pendingSearch != null) {
                pendingSearch.run();
            } else {
                updateList(true);
            }
            // Set after the list update, so the text only shows once the new list turns out empty.
            emptyView.setText("No files found");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("Loading...");
        }
    }

    private class NameComparator implements Comparator<AppInfo> {

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // Case-insensitive, so "apple" sorts before "Banana".
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Filters allItems into visibleItems for one query, matching substrings without regard to
     * case.
     */
    private class SearchTask implements Runnable {

        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            visibleItems.clear();

            // Lowercased in place, so a rerun after loading compares the same way; "CaM" becomes
            // "cam" and matches a name "Camera".
            query = query.toLowerCase();

            for (AppInfo item : allItems) {
                // By name, every item is checked; by file name, items marked hidden are skipped.
                if (activity.searchByName) {
                    if (item.getName().toLowerCase().contains(query)) {
                        visibleItems.add(item);
                    }
                } else {
                    if (!item.isHidden()) {
                        if (item.getFileName().toLowerCase().contains(query)) {
                            visibleItems.add(item);
                        }
                    }
                }

            }

            // An empty query may have cleared filtering since this was posted; then the matches
            // are dropped and the full list is rebuilt.
            if (filtering) {
                updateList(false);
            } else {
                updateList(true);
            }
        }
    }
}
