/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: the base
 * activity of the app's MainActivity, with the permission checks that the app calls.
 */
package com.serenegiant.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /** Whether WRITE_EXTERNAL_STORAGE is granted; if not, the user is asked for it. */
    public boolean checkPermissionWriteExternalStorage() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Whether RECORD_AUDIO is granted; if not, the user is asked for it. */
    public boolean checkPermissionAudio() {
        return checkPermission(Manifest.permission.RECORD_AUDIO);
    }

    private boolean checkPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[] {permission}, 0);
        return false;
    }
}
