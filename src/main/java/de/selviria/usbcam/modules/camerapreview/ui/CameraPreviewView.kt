/*
 * Camera preview layout that wraps a UVC texture view in a zoom layout and overlays a floating
 * action menu, a progress bar, a stop-recording button, crosshairs and a quick-settings list.
 * After inflation it gives the list a layout manager and wires each button to the optional
 * mListener, which receives only the clicks. The owner drives what is shown by calling
 * setConnecting, setConnected, setDisconnected and setVideoRecording, each of which shows or hides
 * overlapping sets of these children. Every child is looked up by id on each call, so the inflated
 * layout must contain all of them.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import android.annotation.SuppressLint
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.serenegiant.widget.UVCCameraTextureView
import com.shopgun.android.zoomlayout.ZoomLayout
import de.selviria.usbcam.R
import de.selviria.usbcam.core.extensions.hideView
import de.selviria.usbcam.core.extensions.showView

/**
 * the view to display the UVC device
 */
class CameraPreviewView : ConstraintLayout {

    /**
     * The three constructors forward to ConstraintLayout, so the view can be built in code or
     * inflated from XML with or without a default style attribute.
     */
    constructor(context: Context?) : super(context)

    constructor(context: Context?,
                attrs: AttributeSet?) : super(context,
            attrs)

    constructor(context: Context?,
                attrs: AttributeSet?,
                defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)
    
    companion object {
        val LOG_TAG: String = CameraPreviewView::class.java.simpleName
    }
    
    /**
     * Resolved by id on every access; no field caches it.
     */
    val mCameraTextureView: UVCCameraTextureView
        get() = findViewById(R.id.camera_texture_view)
        
    /**
     * Sets a new adapter on each call, so every row is rebuilt. The layout manager comes from
     * initViews, which onFinishInflate runs before any caller can reach this.
     */
    fun setQuickSettings(settings: ArrayList<QuickSetting>) {
        findViewById<RecyclerView>(R.id.quick_settings_recycler_view).apply {
            
            adapter = QuickSettingsAdapter(this@CameraPreviewView.context,
                    settings)
        }
    }
    
    /**
     * show the quick settings
     */
    fun toggleQuickSettings(show: Boolean) {
        // Hiding uses INVISIBLE, not GONE, so the container keeps its space in the layout.
        if (show) {
            findViewById<ConstraintLayout>(R.id.quick_settings_container_view).showView()
        } else
            findViewById<ConstraintLayout>(R.id.quick_settings_container_view).hideView()
    }
    
    /**
     * is the crosshair view visible?
     */
    fun isCrosshairsVisible(): Boolean {
        val crossHairsView = findViewById<CrossHairsView>(R.id.cross_hairs_view)
        // Only VISIBLE counts as shown; INVISIBLE from toggleCrosshairs(false) and GONE both read
        // as hidden.
        return crossHairsView.visibility == View.VISIBLE
    }
    
    /**
     * reset the crosshair lines
     */
    fun resetCrosshairs() {
        findViewById<CrossHairsView>(R.id.cross_hairs_view).resetLines()
    }
    
    
    /**
     * show the crosshair view
     */
    fun toggleCrosshairs(show: Boolean) {
        // As with the quick settings, hiding leaves the crosshairs INVISIBLE, so they keep their
        // place in the layout.
        if (show) {
            findViewById<CrossHairsView>(R.id.cross_hairs_view).showView()
        } else
            findViewById<CrossHairsView>(R.id.cross_hairs_view).hideView()
    }
    
    /**
     * update ui for connection state - show takePhoto, recordVideo, connect
     */
    @SuppressLint("PrivateResource")
    fun setConnected() {
        // Shows the menu, relabels the connect button as disconnect and enables both capture
        // buttons. The crosshairs are left as they were, unlike in setDisconnected and
        // setConnecting, which hide them.
        findViewById<FloatingActionMenu>(R.id.fab_menu).showView()
        findViewById<ProgressBar>(R.id.progress_bar).hideView()
        findViewById<FloatingActionButton>(R.id.fab_stop_video_record_button).hideView()
        findViewById<FloatingActionMenu>(R.id.fab_menu).toggle(false)
        
        findViewById<FloatingActionButton>(R.id.fab_menu_connect_button).setImageResource(R.drawable.ic_plugged)
        
        findViewById<FloatingActionButton>(R.id.fab_menu_connect_button).labelText = resources.getString(R.string.preview_view_disconnect_button_label)
        
        findViewById<FloatingActionButton>(R.id.fab_menu_item_record_video).isEnabled = true
        findViewById<FloatingActionButton>(R.id.fab_menu_item_take_photo).isEnabled = true
        
        
    }
    
    /**
     * update ui for connection state - show only Connect
     */
    @SuppressLint("PrivateResource")
    fun setDisconnected() {
        findViewById<FloatingActionMenu>(R.id.fab_menu).showView()
        findViewById<ProgressBar>(R.id.progress_bar).hideView()
        findViewById<FloatingActionButton>(R.id.fab_stop_video_record_button).hideView()
        // The crosshairs are hidden and their lines reset, so a later connection does not show
        // lines from the previous session.
        findViewById<CrossHairsView>(R.id.cross_hairs_view).hideView()
        findViewById<CrossHairsView>(R.id.cross_hairs_view).resetLines()
        findViewById<FloatingActionButton>(R.id.fab_menu_connect_button).setImageResource(R.drawable.ic_unplugged)
        
        findViewById<FloatingActionButton>(R.id.fab_menu_connect_button).labelText = resources.getString(R.string.preview_view_connect_button_label)
        findViewById<FloatingActionButton>(R.id.fab_menu_item_record_video).isEnabled = false
        findViewById<FloatingActionButton>(R.id.fab_menu_item_take_photo).isEnabled = false
        
        
    }
    
    /**
     * show progress bar and hide the others
     */
    fun setConnecting() {
        
        // The menu is hidden so no button can be pressed while the connection is pending; the
        // connect button keeps its current icon and label.
        findViewById<FloatingActionMenu>(R.id.fab_menu).hideView()
        findViewById<ProgressBar>(R.id.progress_bar).showView()
        findViewById<FloatingActionButton>(R.id.fab_stop_video_record_button).hideView()
        findViewById<CrossHairsView>(R.id.cross_hairs_view).hideView()
        
        // Also disabled here, so the capture buttons stay inert if the menu becomes visible again
        // before setConnected runs.
        findViewById<FloatingActionButton>(R.id.fab_menu_item_record_video).isEnabled = false
        findViewById<FloatingActionButton>(R.id.fab_menu_item_take_photo).isEnabled = false
        
        
    }
    
    /**
     * show only the stop recording button
     */
    fun setVideoRecording() {
        // Only the stop button stays reachable; the enabled state of the capture buttons is left
        // unchanged.
        findViewById<ProgressBar>(R.id.progress_bar).hideView()
        findViewById<FloatingActionMenu>(R.id.fab_menu).hideView()
        findViewById<FloatingActionButton>(R.id.fab_stop_video_record_button).showView()
    }
    
    /**
     * get the zoomLayout
     *
     * @return the zoomLayout
     */
    val mZoomLayout: ZoomLayout
        get() {
            return findViewById(R.id.zoom_layout)
        }
    
    /**
     * will be called as soon as the view was inflated
     */
    override fun onFinishInflate() {
        // Children exist only once inflation has finished, so the lookups in initViews and
        // setupListener must run here and not in the constructors.
        super.onFinishInflate()
        
        initViews()
        setupListener()
    }
    
    /**
     * set clicklisteners to get the click information
     */
    private fun setupListener() {
        // fab connect/disconnect button
        findViewById<FloatingActionButton>(R.id.fab_menu_connect_button).setOnClickListener {
            
            // mListener is read when the click happens, so it may be assigned after inflation;
            // while it is null, clicks do nothing.
            mListener?.onConnectDisconnectClicked()
            
            
        }
        // fab recordVideo button
        findViewById<FloatingActionButton>(R.id.fab_menu_item_record_video).setOnClickListener {
            
            mListener?.onRecordVideoClicked()
            
        }
        // fab takePhoto button
        findViewById<FloatingActionButton>(R.id.fab_menu_item_take_photo).setOnClickListener {
            
            mListener?.onTakePhotoClicked()
            
        }
        // fab stop recordVideo button
        findViewById<FloatingActionButton>(R.id.fab_stop_video_record_button).setOnClickListener {
            
            // Reports the same callback as the record item, so the listener must tell start from
            // stop using its own state.
            mListener?.onRecordVideoClicked()
            
        }
        
        // quick settings reset buttons
        findViewById<AppCompatButton>(R.id.quick_settings_reset_button).setOnClickListener {
            
            mListener?.onResetQuicksettingsClicked()
            
            
        }
        
    }
    
    
    /**
     * initialize other views
     */
    private fun initViews() {
        findViewById<RecyclerView>(R.id.quick_settings_recycler_view).apply {
            // A RecyclerView without a layout manager lays out no rows, so setQuickSettings
            // depends on this step.
            layoutManager = LinearLayoutManager(this@CameraPreviewView.context)
        }
    }
    
    
    /**
     * Callbacks carry no arguments, and the view keeps no connection or recording state of its
     * own.
     */
    interface Listener {
        
        fun onConnectDisconnectClicked()
        fun onRecordVideoClicked()
        fun onResetQuicksettingsClicked()
        fun onTakePhotoClicked()
    }
    
    var mListener: Listener? = null
}
