/*
 * Carries out the archived list's popup menu actions for one APK item: install, share, delete and
 * info. The fragment and item are fixed at construction. Delete hands off to
 * DeleteConfirmListener, which reads both fields back, and info reads the file's size from disk
 * when chosen.
 */
package com.midatec.appmanager.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import app.storage.StoragePrefs;
import app.storage.StorageUtils;
import app.apps.AppInfo;
import app.apps.FileSizeFormatter;

import com.midatec.app_backup.R;

import java.io.File;

class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    final AppInfo item;
    final ArchivedFragment fragment;

    ItemMenuListener(ArchivedFragment fragment, AppInfo info) {
        this.fragment = fragment;
        this.item = info;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.popup_m_install:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                    Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                    apkIntent.setDataAndType(Uri.parse("file://" + this.item.getPath()),
                            "application/vnd.android.package-archive");
                    this.fragment.activity.startActivity(apkIntent);
                } else {
                    Intent intent = new Intent(this.fragment.activity, AppInstallActivity.class);
                    intent.putExtra("appURI", item.getPath());
                    this.fragment.startActivity(intent);
                }
                break;
            case R.id.popup_m_share:

                Intent share = new Intent(Intent.ACTION_SEND);
                // Other apps read the file through this app's FileProvider, under a content URI.
                Uri fileUri = FileProvider.getUriForFile(this.fragment.activity,
                        "com.midatec.app_backup.fileprovider", new File(item.getPath()));
                // The MIME type is "file/apk", not the package-archive type used for installing,
                // and the read grant lets the chosen app open the content URI.
                share.setType("file/apk");
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.fragment.startActivity(Intent.createChooser(share, "Share"));

                break;
            case R.id.popup_m_delete:

                // With a storage test root recorded but no external storage permission yet, the SD
                // card permission dialog is shown instead and nothing is deleted, so the user must
                // pick delete again.
                if (StoragePrefs.hasStorageTestRoot() && !StoragePrefs.hasExternalStoragePermission()) {
                    StorageUtils.showSdCardPermissionDialog(this.fragment);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.activity);
                    builder.setTitle("Delete");
                    builder.setMessage("Do you want to delete " + this.item.getFileName() + "?");
                    // Only "Yes" deletes; Cancel has no listener and just closes the dialog.
                    builder.setPositiveButton("Yes", new DeleteConfirmListener(this));
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
                break;
            case R.id.popup_m_info:

                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this.fragment.activity);
                infoBuilder.setTitle(this.item.getFileName());

                File file = new File(item.getPath());
                // Size comes from the file on disk at click time, not from the item's stored size
                // text; a missing file gives a length of 0.
                String size = FileSizeFormatter.format(file.length(), true);
                String info = "Name:\n" + this.item.getName() + "\n\nSize:\n" + size +
                        "\n\nPackage:\n" + this.item.getPackageName() +
                        "\n\nPath:\n" + this.item.getPath();

                infoBuilder.setMessage(info);
                infoBuilder.setPositiveButton(R.string.Ok, null);
                infoBuilder.setNegativeButton(R.string.cancel, null);
                infoBuilder.show();

                break;
            default:
                break;
        }

        // Returns false for every action, handled or not.
        return false;
    }
}
