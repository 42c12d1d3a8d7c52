/*
 * Installs an APK from a file path passed in the "appURI" extra, using a PackageInstaller session.
 * onCreate turns the path into a file URI and starts InstallTask. On a background thread, the task
 * creates a session, streams the file into it and commits it with a PendingIntent aimed back at
 * this same activity. The installer's status extras are handled in onNewIntent, which either opens
 * the system confirmation screen or finishes with a toast. IOExceptions raised before commit are
 * returned to onPostExecute, which finishes with a failure toast, and back presses are ignored
 * throughout.
 */
package com.midatec.appmanager.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.midatec.app_backup.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppInstallActivity extends BaseActivity {

    /**
     * Read two ways: as a plain File path for the size, and through the content resolver for the
     * bytes.
     */
    private Uri apkUri;


    public void onCloseClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_install_activity);

        apkUri = Uri.parse("file://" + getIntent().getStringExtra("appURI"));

        // AsyncTask keeps the disk and session work off the main thread, and its result comes back
        // in onPostExecute on the main thread.
        InstallTask task = new InstallTask();
        task.execute();
    }


    // Back is ignored while the install is running.
    @Override
    public void onBackPressed() {
    }


    class InstallTask extends AsyncTask<Void, Void, IOException> {

        @Override
        protected IOException doInBackground(Void... params) {
            // Declared outside the try so both catch blocks can abandon it; it stays null if
            // createSession or openSession throws.
            PackageInstaller.Session session = null;
            try {
                PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                int sessionId = packageInstaller.createSession(sessionParams);
                session = packageInstaller.openSession(sessionId);

                // Copy the apk file to write stream.
                File file = new File(apkUri.getPath());
                long fileSize = file.length();

                // File.length() is 0 for a missing or empty file. In that case -1 is passed, which
                // tells the session the size is unknown.
                // Both streams are closed when the copy ends, also when it fails.
                try (OutputStream packageInSession = session.openWrite("package", 0,
                        fileSize == 0 ? -1 : fileSize);
                     InputStream is = getContentResolver().openInputStream(apkUri)) {
                    // Copies in 16 KiB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = is.read(buffer)) >= 0) {
                        packageInSession.write(buffer, 0, n);
                    }
                    // Flushes the written bytes to disk before commit hands the session to the
                    // installer.
                    session.fsync(packageInSession);
                }

                // Set a install session callback.
                Intent callbackIntent = new Intent(AppInstallActivity.this, AppInstallActivity.class);
                // onNewIntent checks for this exact action string, so the two literals must stay
                // equal.
                callbackIntent.setAction("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED");
                // FLAG_UPDATE_CURRENT with request code 0 reuses a matching PendingIntent and
                // replaces its extras; the installer adds its status extras when it sends it.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppInstallActivity.this, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                IntentSender statusReceiver = pendingIntent.getIntentSender();


                // Commit app install.
                session.commit(statusReceiver);
                // Only releases this process's handle; the commit has already passed the session
                // to the system.
                session.close();
            } catch (IOException e) {
                // A missing or unreadable APK abandons the session and is reported as a failed
                // install in onPostExecute.
                if (session != null) {
                    session.abandon();
                }
                return e;
            } catch (RuntimeException e) {
                // Unchecked errors also abandon the session, then propagate out of the task
                // uncaught.
                if (session != null) {
                    session.abandon();
                }
                throw e;
            }
            // Null means the session was committed; the outcome arrives later through onNewIntent,
            // so onPostExecute does nothing.
            return null;
        }

        @Override
        protected void onPostExecute(IOException e) {
            if (e != null) {
                finish();
                Toast.makeText(AppInstallActivity.this, "Install failed!\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if ("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED".equals(intent.getAction())) {
            final int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            final String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                // The extra intent opens the system confirmation screen; the installer then
                // reports the final status through the same PendingIntent.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(confirmIntent);
                    Logger.i("STATUS_PENDING_USER_ACTION");
                    break;

                case PackageInstaller.STATUS_SUCCESS:
                    finish();
                    Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
                    break;

                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    finish();
                    Toast.makeText(this, "Install failed!\n" + message, Toast.LENGTH_SHORT).show();
                    break;

                // Any status not listed above also finishes the activity, showing the raw code.
                default:
                    finish();
                    Toast.makeText(this, "Unrecognized status received from installer: " + status, Toast.LENGTH_SHORT).show();
            }

        }
    }

}
