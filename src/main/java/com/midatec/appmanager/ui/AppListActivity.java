/*
 * Main screen with two tabs in a ViewPager: installed apps at position 0 and APK files at position
 * 1. The activity holds state shared with its fragments (installedTabSelected, showSystemApps,
 * storageGranted) and routes toolbar actions and search text to whichever fragment is on screen.
 * onCreate asks for storage permissions. If they are already held, it refreshes the storage root
 * at once; otherwise onRequestPermissionsResult does this on a grant and reloads the APK list. A
 * rating prompt counted in prefs and a one-time interstitial on back press complete the flow, and
 * the menu items exist only after onCreateOptionsMenu runs.
 */
package com.midatec.appmanager.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.apps.AdManager;
import app.apps.AppUtils;
import app.storage.BackupUtils;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.orhanobut.logger.Logger;
import com.midatec.app_backup.R;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends BaseActivity {
    protected TabLayout tabLayout;
    /**
     * Flipped by the show-system menu item and passed to installedFragment.refreshList.
     */
    public boolean showSystemApps;
    private ArchivedFragment apkFragment;
    private InstalledAppsFragment installedFragment;
    private MenuItem showSystemAppMenuItem;
    private MenuItem selectAllMenuItem;
    private ViewPager viewPager;
    /**
     * Limits the back-press interstitial to one showing per activity instance.
     */
    private boolean adShown = false;
    /**
     * Set by the page listener; decides which fragment receives search text and the focus-loss
     * reset.
     */
    public boolean installedTabSelected = true;
    /**
     * Set true in onCreate when no request was needed, or later on a grant.
     */
    public boolean storageGranted = false;
    public boolean searchByName;

    /*
     * Requests the storage permissions when they are missing.
     * Returns true if a request was made.
     */
    private boolean requestStoragePermissionIfNeeded() {
        // Below API 23 permissions are granted at install time, so the method returns false
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsRead = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED;
            boolean needsWrite = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED;
            Logger.i("needsRead :: " + needsRead + ", " + needsWrite);
            if (needsRead || needsWrite) {
                // Both permissions are requested together even if only one is missing; the request
                // code is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts onCreate calls in prefs under "value" and shows the prompt on the fifth: starting at
     * 1, the first four calls store 2, 3, 4 and 5, and the fifth reads 5. The counter is not
     * advanced while it is 5, so the prompt repeats each time until a button is pressed. Rating
     * sets "status" and stops it for good; the negative button resets the counter to 1, restarting
     * the count.
     */
    private void showRatingPromptIfDue() {
        if (!prefs.getBoolean("status", false)) {
            int value = prefs.getInt("value", 1);
            if (value == 5) {
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.rating_string));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.rateApp(AppListActivity.this);
                        prefs.edit().putBoolean("status", true).apply();
                    }
                });
                builder.setNegativeButton("not_now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("value", 1).apply();
                    }
                });
                builder.show();
            } else {
                prefs.edit().putInt("value", value + 1).apply();
            }
        }
    }

    /**
     * Reloads the APK tab's list from its fragment.
     */
    public void refreshApkList() {
        apkFragment.loadItems();
    }

    @Override
    public void onBackPressed() {
        // The first press while an interstitial is ready only shows the ad and is consumed.
        if (!adShown && AdManager.isInterstitialReady()) {
            AdManager.showInterstitialIfDue(prefs, true);
            adShown = true;
        } else
            if (viewPager.getCurrentItem() == 0) {
                // On the installed tab the activity closes only when clearSelection returns true;
                // otherwise the press is consumed.
                if (installedFragment.clearSelection()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        Logger.i("onCreate");

        AdManager.loadBannerAd((AdView) findViewById(R.id.adView));
        AdManager.initInterstitial(this);

        // A false return means no request is pending, so storage setup runs now; otherwise it
        // waits for onRequestPermissionsResult.
        if (!requestStoragePermissionIfNeeded()) {
            BackupUtils.refreshStorageRoot(this, prefs);
            storageGranted = true;
        }

        // Kept in fields so menu, search and permission callbacks can call them directly; the
        // order they are added to the adapter fixes the positions that the getCurrentItem() == 0
        // checks rely on.
        installedFragment = new InstalledAppsFragment();
        apkFragment = new ArchivedFragment();

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(installedFragment, "   Installed Apps  ");
        adapter.addFragment(apkFragment, "   APK files   ");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        showRatingPromptIfDue();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages can change before the menu exists, so the items are touched only after
                // onCreateOptionsMenu has assigned them.
                if (showSystemAppMenuItem != null) {
                    if (position == 0) {
                        installedTabSelected = true;
                        showSystemAppMenuItem.setVisible(true);
                        selectAllMenuItem.setVisible(true);
                    } else {
                        installedTabSelected = false;
                        showSystemAppMenuItem.setVisible(false);
                        selectAllMenuItem.setVisible(false);
                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_menu, menu);

        // Built in code with the action bar's themed context; the action bar exists because
        // onCreate called setSupportActionBar.
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("");
        final MenuItem searchMenuItem = menu.add(0, 0, 1, getString(R.string.search));
        searchMenuItem.setActionView(searchView);
        searchMenuItem.setIcon(R.drawable.search_icon);

        // The search view collapses back to an icon when closed.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus clears the search by passing an empty filter to the tab that is
                // selected at that moment.
                if (!hasFocus) {
                    if (installedTabSelected) {
                        installedFragment.selectionToggled = false;
                        installedFragment.filterBySearch("");
                    } else {
                        apkFragment.filtering = false;
                        apkFragment.setSearchQuery("");
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String filterText) {
                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                if (installedTabSelected) {
                    installedFragment.filterBySearch(filterText);
                } else {
                    apkFragment.setSearchQuery(filterText);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Submitting only hides the keyboard, since filtering already happened on each
                // change.
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return false;
            }
        });

        // Cached for onPageSelected and for retitling when system apps are toggled.
        showSystemAppMenuItem = menu.findItem(R.id.action_show_systemapp);
        selectAllMenuItem = menu.findItem(R.id.action_select_all);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ourapps:
                startActivity(new Intent(this, OurAppsActivity.class));
                break;
            case R.id.action_share_us:
                AppUtils.shareApp(this, getString(R.string.share_app_msg));
                break;
            case R.id.action_privacy_policy:
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy_policy"));
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_rate_us:
                AppUtils.rateApp(this);
                prefs.edit().putBoolean("status", true).apply();
                break;
            case R.id.action_like_us:
                AppUtils.openUrl(this, "https://social.example/apps");
                break;
            case R.id.action_refresh:
                // Refreshes only the fragment on the current page.
                if (viewPager.getCurrentItem() == 0) {
                    installedFragment.loadInstalledApps();
                } else {
                    apkFragment.loadItems();
                }
                break;
            case R.id.action_show_systemapp:
                // The compound assignment flips the flag and tests the new value: false becomes
                // true and shows the "hide" title; true becomes false and shows the "show" title.
                if (showSystemApps ^= true) {
                    showSystemAppMenuItem.setTitle(R.string.hide_system_app);
                } else {
                    showSystemAppMenuItem.setTitle(R.string.show_system_app);
                }
                installedFragment.refreshList(showSystemApps);
                break;
            case R.id.action_select_all:
                // Has no break, so it falls into default, which only breaks.
                installedFragment.toggleSelectAll();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2909: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Logger.i("Permission Granted");
                    storageGranted = true;
                    BackupUtils.refreshStorageRoot(this, prefs);
                    apkFragment.loadItems();
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(this, "Allow this permission to backup your Apps", Toast.LENGTH_SHORT).show();
                    // Each denial shows the toast. It requests again unless the user chose not to
                    // be asked again, which the system would deny at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestStoragePermissionIfNeeded();
                    }
                }
                return;
            }
        }
    }

    /**
     * Two parallel lists that addFragment keeps the same length and index-aligned; onCreate adds
     * both tabs before setAdapter.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance that was added at that index.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
