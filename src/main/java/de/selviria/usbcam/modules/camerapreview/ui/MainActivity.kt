/*
 * Hosts the camera preview fragment and acts as the camera dialog's parent, passing the USB
 * monitor request and the dialog result on to that fragment.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View

import com.serenegiant.common.BaseActivity
import com.serenegiant.usb.CameraDialog
import com.serenegiant.usb.USBMonitor

import de.selviria.usbcam.R

class MainActivity : BaseActivity(), CameraDialog.CameraDialogParent {

    /**
     * Looked up on each access, so the layout must contain this fragment or the cast fails.
     */
    private val cameraPreviewFragment: CameraPreviewFragment
        get() = supportFragmentManager.findFragmentById(R.id.camera_preview_fragment) as CameraPreviewFragment

    public interface Listener

    companion object {

        val LOG_TAG = MainActivity::class.java.simpleName
    }

    var mListener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Sticky immersive mode is set again each time the window gains focus, as long as the
        // fragment asks for a hidden navigation bar.
        if (cameraPreviewFragment.mNavigationBarShouldBeHidden && hasFocus) {
            val options = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) // hide nav bar

            window.decorView.systemUiVisibility = options

        }

    }

    override fun getUSBMonitor(): USBMonitor {
        // The fragment must have created its monitor before the dialog calls this.
        return cameraPreviewFragment.usbMonitor!!
    }

    override fun onDialogResult(canceled: Boolean) {
        cameraPreviewFragment.onDialogResult(canceled)
    }
}
