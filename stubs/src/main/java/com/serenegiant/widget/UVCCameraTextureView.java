/*
 * Stand-in for the USB camera library (com.serenegiant.*), which no registry serves: a
 * TextureView that keeps the camera's aspect ratio.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {

    private double mAspectRatio = -1;
    private SurfaceTexture mOwnSurfaceTexture;

    public UVCCameraTextureView(Context context) {
        super(context);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /** Takes the largest size at the aspect ratio that fits in what the parent offers. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mAspectRatio > 0 && width > 0 && height > 0) {
            if (width > height * mAspectRatio) {
                width = (int) Math.round(height * mAspectRatio);
            } else {
                height = (int) Math.round(width / mAspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** A view that no hardware renderer has drawn yet has no SurfaceTexture: it gets one here. */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        final SurfaceTexture surfaceTexture = super.getSurfaceTexture();
        if (surfaceTexture != null) {
            return surfaceTexture;
        }
        if (mOwnSurfaceTexture == null) {
            mOwnSurfaceTexture = new SurfaceTexture(false);
        }
        return mOwnSurfaceTexture;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        if (mOwnSurfaceTexture != null) {
            mOwnSurfaceTexture.release();
            mOwnSurfaceTexture = null;
        }
    }
}
