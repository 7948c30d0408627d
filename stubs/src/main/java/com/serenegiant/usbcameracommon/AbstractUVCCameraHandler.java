/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: the handler
 * of one stand-in UVC camera. It has no frames: it keeps the camera's controls, writes a still as
 * a blank PNG and a recording as an empty file. Its callbacks are posted, as from a camera thread.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class AbstractUVCCameraHandler {

    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    /** The sizes the stand-in camera offers; a test may replace them before the camera opens. */
    public static final List<Size> SUPPORTED_SIZES = new ArrayList<>(Arrays.asList(
            new Size(320, 240), new Size(640, 480), new Size(1280, 720)));

    /** The UVC controls and their defaults: brightness, contrast, hue, saturation, gamma, white
     * balance temperature, backlight compensation, gain and exposure hold 0 to 100; the two auto
     * modes, white balance and exposure, are on (1) or off (0). */
    private static final Map<Integer, Integer> DEFAULTS = new HashMap<>();

    static {
        for (int flag : new int[] {0x80000001, 0x80000002, 0x80000004, 0x80000008, 0x80000020,
                0x80000040, 0x80000100, 0x80000200, 0x08}) {
            DEFAULTS.put(flag, 50);
        }
        DEFAULTS.put(0x80001000, 1);
        DEFAULTS.put(0x02, 1);
    }

    private final Activity mActivity;
    private final int mWidth;
    private final int mHeight;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> mValues = new HashMap<>(DEFAULTS);
    private List<Size> mSizes = new ArrayList<>();
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private Surface mSurface;
    private boolean mRecording;

    protected AbstractUVCCameraHandler(Activity activity, int width, int height) {
        mActivity = activity;
        mWidth = width;
        mHeight = height;
    }

    /** Calls the callbacks registered when the call is delivered, not when it is posted. */
    private void post(final Consumer<CameraCallback> call) {
        mHandler.post(() -> mCallbacks.forEach(call));
    }

    public void addCallback(CameraCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(CameraCallback callback) {
        mCallbacks.remove(callback);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isOpened() {
        return mCtrlBlock != null;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
        mSizes = new ArrayList<>(SUPPORTED_SIZES);
        post(CameraCallback::onOpen);
    }

    /** Closes the camera and its device; a second close does nothing. */
    public void close() {
        final USBMonitor.UsbControlBlock ctrlBlock = mCtrlBlock;
        if (ctrlBlock == null) {
            return;
        }
        mCtrlBlock = null;
        mRecording = false;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        ctrlBlock.close();
        post(CameraCallback::onClose);
    }

    /** Closes the camera for good; the stand-in has no camera thread of its own to end. */
    public void release() {
        close();
    }

    public List<Size> getSupportedSizeList() {
        return isOpened() ? new ArrayList<>(mSizes) : new ArrayList<>();
    }

    /** Takes the Surface that the preview is drawn on, released on close. */
    public void startPreview(Surface surface) {
        if (isOpened()) {
            mSurface = surface;
            post(CameraCallback::onStartPreview);
        }
    }

    public void startRecording() {
        if (!isOpened() || mRecording) {
            return;
        }
        try {
            if (!newFile(Environment.DIRECTORY_MOVIES, ".mp4").createNewFile()) {
                throw new IOException("the recording's file exists");
            }
            mRecording = true;
            post(CameraCallback::onStartRecording);
        } catch (IOException e) {
            post(callback -> callback.onError(e));
        }
    }

    public void stopRecording() {
        if (mRecording) {
            mRecording = false;
            post(CameraCallback::onStopRecording);
        }
    }

    public void captureStill() {
        if (!isOpened()) {
            return;
        }
        final Bitmap still = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(newFile(Environment.DIRECTORY_PICTURES, ".png"))) {
            still.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            post(callback -> callback.onError(e));
        }
    }

    /** A file in the app's folder of that type, named by the time now. */
    private File newFile(String type, String extension) {
        final File dir = mActivity.getExternalFilesDir(type);
        dir.mkdirs();
        final String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
        return new File(dir, name + extension);
    }

    public int getValue(int flag) {
        return mValues.get(control(flag));
    }

    public void setValue(int flag, int value) {
        mValues.put(control(flag), value);
    }

    public void resetValue(int flag) {
        mValues.put(flag, DEFAULTS.get(control(flag)));
    }

    public boolean getBooleanValue(int flag) {
        return getValue(flag) != 0;
    }

    public void setBooleanValue(int flag, boolean value) {
        setValue(flag, value ? 1 : 0);
    }

    public void resetBooleanValue(int flag) {
        resetValue(flag);
    }

    private static int control(int flag) {
        if (!DEFAULTS.containsKey(flag)) {
            throw new IllegalArgumentException("the camera has no control " + flag);
        }
        return flag;
    }
}
