/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: creates the
 * handler of the stand-in camera (AbstractUVCCameraHandler).
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;

import com.serenegiant.widget.CameraViewInterface;

public class UVCCameraHandler extends AbstractUVCCameraHandler {

    /** The stand-in has no frames, so the view, encoder and preview mode are not used. */
    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
            int encoderType, int width, int height, int previewMode) {
        return new UVCCameraHandler(parent, width, height);
    }

    private UVCCameraHandler(Activity parent, int width, int height) {
        super(parent, width, height);
    }
}
