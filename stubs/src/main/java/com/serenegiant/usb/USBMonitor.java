/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: watches the
 * platform's UsbManager for USB devices, asks for permission and opens a device.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    private final UsbManager mUsbManager;
    private final String mPermissionAction;
    private final List<UsbControlBlock> mOpenBlocks = new ArrayList<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mListener.onDettach(device);
                for (UsbControlBlock block : new ArrayList<>(mOpenBlocks)) {
                    if (block.mDevice.equals(device)) {
                        block.close();
                    }
                }
            } else if (mPermissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPermissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    public synchronized void register() {
        if (mRegistered) {
            return;
        }
        final IntentFilter filter = new IntentFilter(mPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
    }

    public synchronized void unregister() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    /** Unregisters for good; the stand-in has no worker thread of its own to end. */
    public void destroy() {
        unregister();
    }

    /** Opens the device where permission is granted, else asks UsbManager for it. */
    public void processConnect(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else {
            final Intent intent = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
            final int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
        }
    }

    private void connect(UsbDevice device) {
        final UsbControlBlock block = new UsbControlBlock(device);
        mOpenBlocks.add(block);
        mListener.onConnect(device, block, true);
    }

    /** An open device; closing it reports onDisconnect. */
    public class UsbControlBlock {
        private final UsbDevice mDevice;

        /**
         * In this stub the block only keeps the device and opens nothing, unlike the library,
         * whose control block opens a connection to the device through UsbManager when it is made.
         */
        UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public void close() {
            if (mOpenBlocks.remove(this)) {
                mListener.onDisconnect(mDevice, this);
            }
        }
    }
}
