/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: a preview
 * size that the camera supports.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
