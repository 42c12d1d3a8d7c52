/*
 * Deletes the menu's APK file when the user confirms, then updates the fragment's list.
 */
package com.midatec.appmanager.ui;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final ItemMenuListener menuListener;

    DeleteConfirmListener(ItemMenuListener l) {
        menuListener = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list changes only if deleteFile returns 0 and the path is non-empty; otherwise the
        // item stays shown.
        if (menuListener.fragment.apkStore.deleteFile(menuListener.item.getPath()) == 0 && menuListener.item.getPath().length() > 0)   {
            menuListener.fragment.scanMedia(menuListener.item.getPath());
            menuListener.fragment.allItems.remove(menuListener.item);
            menuListener.fragment.updateList(true);
        }
    }
}
