/*
 * Thin wrappers over AlertDialog and Toast, each shown as soon as it is built. Only
 * showConfirmDialog reports back to the caller, through DialogCallback, and it does so only for
 * the positive button.
 */
package app.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** The app's plain dialogs and messages. */
public class DialogHelper {

    /** Called when the user takes the positive button of a confirmation dialog. */
    public interface DialogCallback {
        void onConfirm();
    }

    public static void showInfoDialog(Context context, String title, String message, String button) {
        // The null listener leaves the button with AlertDialog's default behaviour, which just
        // dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The negative button only closes the dialog. */
    public static void showConfirmDialog(Context context, String title, String message, String positive,
                                         String negative, final DialogCallback callback) {
        // callback is dereferenced only when the positive button is pressed. A null callback
        // therefore fails at that click, not when the dialog opens.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(negative, null).show();
    }
}
