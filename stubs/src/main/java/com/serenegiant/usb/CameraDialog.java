/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: the dialog
 * in which the user picks one of the USB devices that UsbManager reports.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    /** The activity must be a CameraDialogParent: it hears the result and connects the pick. */
    public static void showDialog(Activity activity) {
        final CameraDialogParent parent = (CameraDialogParent) activity;
        final UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        final List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        final String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getDeviceName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("USB camera")
                .setItems(names, (dialog, which) -> {
                    parent.onDialogResult(false);
                    parent.getUSBMonitor().processConnect(devices.get(which));
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> parent.onDialogResult(true))
                .show();
    }
}
