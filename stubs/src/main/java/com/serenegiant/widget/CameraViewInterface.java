/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: the view
 * that shows the camera's picture.
 */
package com.serenegiant.widget;

public interface CameraViewInterface {
    void setAspectRatio(double aspectRatio);

    void onResume();

    void onPause();
}
