/*
 * Runs a live preview of a USB video camera and the controls around it. USBMonitor reports device
 * events, and its onConnect opens the UVCCameraHandler. The handler's callbacks hop back to the UI
 * thread, where onOpen either rebuilds at a smaller supported size or starts the preview and sets
 * mState to CONNECTED. Each assignment to mState runs updateUi, which sets the observable menu
 * flags that show or hide menu items and the quick settings panel. init() and takeDown() must run
 * in pairs: onStart/onStop, reset and size changes all go through takeDown then init, and
 * mShouldAutoConnectToLastDevice makes init reopen the last device.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.serenegiant.common.BaseActivity
import com.serenegiant.usb.CameraDialog
import com.serenegiant.usb.Size
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler
import com.serenegiant.usbcameracommon.UVCCameraHandler
import com.serenegiant.widget.UVCCameraTextureView
import com.shopgun.android.zoomlayout.ZoomLayout
import de.selviria.usbcam.R
import de.selviria.usbcam.core.ui.WebViewActivity
import kotlin.properties.Delegates

/**
 * Implements CameraDialogParent so CameraDialog can use this fragment's USBMonitor and report
 * whether the user picked a device.
 */
class CameraPreviewFragment : Fragment(), CameraDialog.CameraDialogParent {

    private lateinit var mUSBMonitor: USBMonitor
    /**
     * Null means the 640x480 default. It is set only after takeDown(), by resetIfNeeded or the
     * size dialog, and init() reads it.
     */
    private var mCustomSize: Size? = null
    /**
     * A one-shot flag: init() clears it as it reconnects to mLastConnectedDevice after a rebuild.
     */
    private var mShouldAutoConnectToLastDevice = false
    /**
     * Assigned only in onConnect and kept across disconnects, so it can be reopened later.
     */
    private var mLastConnectedDevice: UsbDevice? = null
    var mListener: Listener? = null
    private var mQuickSettingsMenuItem: MenuItem? = null
    private var mFlipHorizontallyMenuItem: MenuItem? = null
    private var mFlipVerticallyMenuItem: MenuItem? = null
    private var mResolutionMenuItem: MenuItem? = null
    private var mToggleCrossHairMenuItem: MenuItem? = null
    /**
     * Written by showNavigationBar and hideNavigationBar so other code can read the current bar
     * mode.
     */
    var mNavigationBarShouldBeHidden = false
    /**
     * reloadSettings replaces the whole list, after it has detached the listeners from the old
     * entries.
     */
    private var mQuickSettings = ArrayList<QuickSetting>()
    /**
     * These are the camera items whose visibility mShowMoreSettingsMenu switches together.
     */
    private var mCameraRelatedMenuItems = ArrayList<MenuItem>()

    companion object {
        val LOG_TAG: String = CameraPreviewFragment::class.java.simpleName

        private const val PREVIEW_WIDTH = 640
        private const val PREVIEW_HEIGHT = 480
        /**
         * Preview mode handed to UVCCameraHandler.createHandler.
         */
        private const val PREVIEW_MODE = 1
    }

    enum class State {
        CONNECTED,
        DISCONNECTED,
        RECORDING_VIDEO,
        CONNECTING;

        /**
         * Crosshairs need a live stream (CONNECTED or RECORDING_VIDEO). The size can change only
         * while CONNECTED, not during recording.
         */
        fun canShowCrosshairs() = this == CONNECTED || this == RECORDING_VIDEO
        fun canChangeSize() = this == CONNECTED
    }

    /**
     * Delegates.observable runs the handler on every assignment, even with the same value, so each
     * write redraws the UI.
     */
    var mState: State by Delegates.observable(State.DISCONNECTED) { _, _, newState ->
        updateUi()
    }

    /**
     * Null before the view is created, or when the root view is not a CameraPreviewView. Callers
     * that use !! rely on the view existing.
     */
    private val mRootView: CameraPreviewView?
        get() = view as? CameraPreviewView

    private val mBaseActivity: BaseActivity?
        get() = activity as? BaseActivity

    interface Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRootView!!.mListener = mViewListener
        mRootView!!.mCameraTextureView.setAspectRatio(PREVIEW_WIDTH / PREVIEW_HEIGHT.toDouble())
        mRootView!!.mZoomLayout.setMaxScale(36f)
        // A single tap switches fullscreen, but only while a stream is live. Returning true
        // reports the tap as handled.
        mRootView!!.mZoomLayout.addOnTapListener(object : ZoomLayout.OnTapListener {
            override fun onTap(zoomLayout: ZoomLayout, tapInfo: ZoomLayout.TapInfo): Boolean {
                if (mState == State.CONNECTED || mState == State.RECORDING_VIDEO) {
                    toggleFullscreen()
                }
                return true
            }
        })
        // The view starts with the disconnected look and the quick settings closed until the
        // camera opens.
        mRootView!!.setDisconnected()
        mRootView!!.toggleQuickSettings(false)

        // Created once per view and destroyed with it. init() and takeDown() register and
        // unregister it on start and stop.
        mUSBMonitor = USBMonitor(context, mOnDeviceConnectListener)

        // A double tap takes a still image under the same live-stream condition as the single tap.
        view.findViewById<ZoomLayout>(R.id.zoom_layout)
            .addOnDoubleTapListener(object: ZoomLayout.OnDoubleTapListener {
                override fun onDoubleTap(zoomLayout: ZoomLayout,
                                         tapInfo: ZoomLayout.TapInfo): Boolean {
                    if (mState == State.CONNECTED || mState == State.RECORDING_VIDEO) {
                        takePhoto()
                    }

                    return false
                }
            })

        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()
        // Each start builds a new handler at the default size, because the previous takeDown()
        // cleared mCustomSize.
        init()
    }

    override fun onStop() {
        // Released before super.onStop(), while the view and texture are still available.
        takeDown()
        super.onStop()
    }

    override fun onDestroyView() {
        // Frees the monitor that onViewCreated created. The next onViewCreated creates a new one.
        mUSBMonitor.destroy()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.preview_view, menu)

        mQuickSettingsMenuItem = menu?.findItem(R.id.quick_settings)
        // The state may change before the menu exists, so its initial visibility is copied from
        // the current flag here.
        mQuickSettingsMenuItem?.isVisible = mShowQuickSettingsMenu

        val moreSettingsMenuItem = menu?.findItem(R.id.more_settings)
        // The flip, resolution and crosshair entries sit in the submenu of more_settings. Any that
        // are found join mCameraRelatedMenuItems.
        mFlipHorizontallyMenuItem = moreSettingsMenuItem?.subMenu?.findItem(R.id.flip_horizontally)
        mFlipVerticallyMenuItem = moreSettingsMenuItem?.subMenu?.findItem(R.id.flip_vertically)
        mResolutionMenuItem = moreSettingsMenuItem?.subMenu?.findItem(R.id.resolution)
        mToggleCrossHairMenuItem = moreSettingsMenuItem?.subMenu
            ?.findItem(R.id.show_or_hide_cross_hair)

        if (mFlipHorizontallyMenuItem != null) {
            mCameraRelatedMenuItems.add(mFlipHorizontallyMenuItem!!)
        }

        if (mFlipVerticallyMenuItem != null) {
            mCameraRelatedMenuItems.add(mFlipVerticallyMenuItem!!)
        }

        if (mResolutionMenuItem != null) {
            mCameraRelatedMenuItems.add(mResolutionMenuItem!!)
        }

        if (mToggleCrossHairMenuItem != null) {
            mCameraRelatedMenuItems.add(mToggleCrossHairMenuItem!!)
        }

        for (item in mCameraRelatedMenuItems) {
            item.isVisible = mShowMoreSettingsMenu
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only quick_settings returns true directly. The other handled items still fall through to
        // super.onOptionsItemSelected.
        when (item?.itemId) {
            R.id.quick_settings -> {
                mShowQuickSettings = !mShowQuickSettings
                return true
            }
            R.id.flip_horizontally -> flipHorizontally()
            R.id.flip_vertically -> flipVertically()
            R.id.resolution -> showSizeDialog()
            R.id.show_or_hide_cross_hair -> showOrHideCrossHair()
            R.id.imprint -> WebViewActivity.startWithUrl(activity!!,
                "file:///android_asset/imprint.html")
            R.id.licenses -> WebViewActivity.startWithUrl(activity!!,
                "file:///android_asset/licenses.html")
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showNavigationBar() {
        // A value of 0 clears the hide flags, so the navigation bar comes back.
        mBaseActivity!!.window.decorView.systemUiVisibility = 0
        mNavigationBarShouldBeHidden = false
    }

    private fun hideNavigationBar() {
        // With IMMERSIVE_STICKY, a swipe shows the bar only for a while and it stays hidden
        // otherwise.
        mBaseActivity!!.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        mNavigationBarShouldBeHidden = true
    }

    private fun toggleFullscreen() {
        // If the action bar is showing, the screen enters fullscreen, and the reverse. Without a
        // support action bar, nothing happens.
        val actionBar = mBaseActivity?.supportActionBar ?: return
        showFullscreen(actionBar.isShowing)
    }

    private fun showFullscreen(showFullscreen: Boolean) {
        val actionBar = mBaseActivity?.supportActionBar ?: return

        if (!showFullscreen) {
            actionBar.show()
            showNavigationBar()
        } else {
            actionBar.hide()
            hideNavigationBar()
        }
    }

    /**
     * Rebuilds with the default size and reconnects only if mShouldAutoConnectToLastDevice was
     * already set. This is how the connect button drops an open camera.
     */
    private fun reset() {
        takeDown()
        init()
    }

    private fun init() {
        // For example, mCustomSize 320x240 gives a ratio of 320/240.0 ≈ 1.333. With no custom size
        // the default 640x480 is used.
        val width = mCustomSize?.width ?: PREVIEW_WIDTH
        val height = mCustomSize?.height ?: PREVIEW_HEIGHT
        mRootView!!.mCameraTextureView.setAspectRatio(width / height.toDouble())
        // Each call makes a new handler. takeDown() releases the previous one, so init must not
        // run twice without a takeDown in between.
        mCameraHandler = UVCCameraHandler.createHandler(activity as Activity,
            mRootView!!.mCameraTextureView,
            1,
            width,
            height,
            PREVIEW_MODE)
        // The monitor is registered only after the handler exists, because onConnect calls
        // mCameraHandler.open.
        mUSBMonitor.register()
        mRootView!!.mCameraTextureView.onResume()
        mCameraHandler.addCallback(mCameraCallback)
        // Reopens the device straight away after a size change or an automatic downsize, so the
        // user does not have to pick it again.
        if (mShouldAutoConnectToLastDevice && mLastConnectedDevice != null) {
            mShouldAutoConnectToLastDevice = false
            mUSBMonitor.processConnect(mLastConnectedDevice)
        }
    }

    /**
     * Runs from onOpen when no custom size is set and the camera lacks 640x480. It rebuilds at the
     * smallest listed size and reconnects. For example, with the list [320x240, 1280x720] it picks
     * 320x240. On that second open, mCustomSize is set, so the method returns false and the
     * preview starts. An empty size list also returns false.
     */
    internal fun resetIfNeeded(): Boolean {
        val allSizesFromConnectedCamera = getAllSizesFromConnectedCamera()
        if (mCustomSize == null
            && !isDefaultSizeSupported()
            && allSizesFromConnectedCamera.isNotEmpty()) {
            takeDown()
            val smallestSize = allSizesFromConnectedCamera[0]
            mCustomSize = smallestSize
            mShouldAutoConnectToLastDevice = true
            init()
            return true
        }
        return false
    }

    /**
     * Clears mCustomSize before anything else, so callers that pick a size must assign it after
     * takeDown() or it is lost. onStop() also goes through here, so every onStart() begins again
     * at 640x480. The handler is released with its thread; init() creates the next one.
     */
    private fun takeDown() {
        mCustomSize = null
        // The callback is removed before release, so the old handler sends nothing more to this
        // fragment.
        mCameraHandler.removeCallback(mCameraCallback)
        mUSBMonitor.unregister()
        mCameraHandler.release()
        mRootView!!.mCameraTextureView.onPause()
    }

    private fun isDefaultSizeSupported(): Boolean {
        val allSizesFromConnectedCamera = getAllSizesFromConnectedCamera()
        for (size in allSizesFromConnectedCamera) {
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
                return true
            }
        }
        return false
    }

    /**
     * Removes duplicate width/height pairs and sorts by pixel count, smallest first. For example,
     * 640x480 (307200) comes before 1280x720 (921600). If the handler throws, the sizes gathered
     * so far, possibly none, are returned.
     */
    private fun getAllSizesFromConnectedCamera(): ArrayList<Size> {
        val allSizes = ArrayList<Size>()
        try {
            val supportedSizeList = mCameraHandler.supportedSizeList
            for (size in supportedSizeList) {
                if (allSizes.none { it.height == size.height && it.width == size.width }) {
                    allSizes.add(size)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        allSizes.sortWith(Comparator { o1, o2 -> return@Comparator o1.width * o1.height - o2.width * o2.height })
        return allSizes
    }

    private fun showSizeDialog() {
        if (!mState.canChangeSize()) {
            Toast.makeText(context,
                R.string.preview_view_message_setting_not_available_during_record,
                Toast.LENGTH_SHORT).show()
            return
        }

        val allSizes = getAllSizesFromConnectedCamera()
        val stringSizes = allSizes.map { "${it.width}x${it.height}" }

        val currentWidth = mCameraHandler.width
        val currentHeight = mCameraHandler.height

        // Preselects the entry matching the handler's current size. With no match, indexOfLast
        // gives -1, which becomes 0 and selects the smallest size.
        val selectedIndex = stringSizes.indexOfLast {
            "${currentWidth}x${currentHeight}" == it
        }.coerceAtLeast(0)

        // Declared lateinit so the click listener inside the builder can dismiss the dialog it
        // belongs to.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(context!!)
            .setTitle(R.string.preview_view_size_dialog_title)
            .setPositiveButton(R.string.preview_view_size_dialog_cancel_button_label, null)
            .setSingleChoiceItems(stringSizes.toTypedArray(),
                selectedIndex,
                DialogInterface.OnClickListener
                { _, which ->
                    takeDown()
                    // The labels were built from allSizes in the same order, so the index of the
                    // clicked row picks the matching Size.
                    mCustomSize = allSizes[which]
                    mShouldAutoConnectToLastDevice = true
                    dialog.dismiss()
                    init()
                }
            ).create()
        dialog.show()
    }

    private fun resetZoomLayout() {
        // Sets the zoom back to scale 1 when the camera disconnects.
        view!!.findViewById<ZoomLayout>(R.id.zoom_layout)
            .setScale(1f, true)
    }

    private fun flipHorizontally() {
        val textureView = view!!.findViewById<UVCCameraTextureView>(R.id.camera_texture_view)
        // Negating the scale mirrors the view, and a second press restores it. The menu title is
        // then set from the new sign.
        textureView.scaleX *= -1f

        if (mFlipHorizontallyMenuItem == null) {
            return
        }

        val flipped = view!!.findViewById<UVCCameraTextureView>(R.id.camera_texture_view)
            .scaleX < 0

        mFlipHorizontallyMenuItem!!.setTitle(if (flipped) {
            getString(R.string.preview_view_menu_title_reset_horizontally)
        } else {
            getString(R.string.preview_view_menu_title_flip_horizontally)
        })
    }

    private fun flipVertically() {
        val textureView = view!!.findViewById<UVCCameraTextureView>(R.id.camera_texture_view)
        textureView.scaleY *= -1f

        if (mFlipVerticallyMenuItem == null) {
            return
        }

        val flipped = view!!.findViewById<UVCCameraTextureView>(R.id.camera_texture_view)
            .scaleY < 0

        mFlipVerticallyMenuItem!!.setTitle(if (flipped) {
            getString(R.string.preview_view_menu_title_reset_vertically)
        } else {
            getString(R.string.preview_view_menu_title_flip_vertically)
        })
    }

    private fun showOrHideCrossHair() {
        // The observer of mDisplayCrossHair updates the view and the menu title.
        mDisplayCrossHair = !mDisplayCrossHair
    }

    internal fun updateCrosshairMenu() {
        if (mRootView!!.isCrosshairsVisible()) {
            mToggleCrossHairMenuItem?.setTitle(
                getString(R.string.preview_view_menu_title_hide_cross_hair))
        } else {
            mToggleCrossHairMenuItem?.setTitle(
                getString(R.string.preview_view_menu_title_show_cross_hair))
        }
    }

    /**
     * Only SliderQuickSetting and ToggleSliderQuickSetting are handled. Any other type throws,
     * both when listeners are detached and when they are attached.
     */
    internal fun reloadSettings() {
        for (quickSetting in mQuickSettings) {
            if (quickSetting is SliderQuickSetting) {
                quickSetting.mListener = null
            } else if (quickSetting is ToggleSliderQuickSetting) {
                quickSetting.mListener = null
            } else {
                throw IllegalStateException("no remove of listener implemented!!!")
            }
        }

        // The new settings are built from the handler's current values, so they reflect any reset
        // or change made to the camera.
        mQuickSettings = QuickSettingsFactory.createQuickSettings(context!!, mCameraHandler)

        mRootView!!.setQuickSettings(mQuickSettings)
        for (quickSetting in mQuickSettings) {
            if (quickSetting is SliderQuickSetting) {
                quickSetting.mListener = mSliderListener
            } else if (quickSetting is ToggleSliderQuickSetting) {
                quickSetting.mListener = mToggleSliderListener
            } else {
                throw IllegalStateException("no add of listener implemented!!!")
            }
        }
    }

    internal fun startPreview() {
        // Wraps the texture view's SurfaceTexture in a new Surface for the handler to draw into.
        mCameraHandler.startPreview(Surface(mRootView!!.mCameraTextureView.surfaceTexture))
    }

    private val mCameraCallback = object : AbstractUVCCameraHandler.CameraCallback {
        override fun onOpen() {
            Log.d(LOG_TAG, "onOpen")
            // handler thread
            activity?.runOnUiThread {
                // If resetIfNeeded rebuilt the handler, this open is abandoned. The new handler's
                // own onOpen then starts the preview.
                if (!resetIfNeeded()) {
                    startPreview()
                    mState = State.CONNECTED
                }
            }
        }

        override fun onClose() {
            Log.d(LOG_TAG, "onClose")
            // handler thread
        }

        override fun onStartPreview() {
            // handler thread
            activity?.runOnUiThread {
                // Quick settings are built only after the preview starts, reading their values
                // from the handler.
                reloadSettings()
            }
        }

        override fun onStopPreview() {
            // handler thread
        }

        override fun onStartRecording() {
            // handler thread
            activity?.runOnUiThread {
                mState = State.RECORDING_VIDEO
            }
        }

        override fun onStopRecording() {
            // handler thread
            activity?.runOnUiThread {
                mState = State.CONNECTED
            }
        }

        override fun onError(e: Exception?) {
            Log.d(LOG_TAG, "onError: $e")
        }
    }

    private val mViewListener = object : CameraPreviewView.Listener {
        override fun onConnectDisconnectClicked() {
            // When closed, this opens the device chooser. When open, reset() tears everything down
            // without reconnecting.
            if (!mCameraHandler.isOpened) {
                CameraDialog.showDialog(activity as Activity)
            } else {
                reset()
            }
        }

        override fun onRecordVideoClicked() {
            // Recording needs an open camera plus storage and audio permission. Each press then
            // starts or stops recording.
            if (mCameraHandler.isOpened &&
                mBaseActivity!!.checkPermissionWriteExternalStorage() &&
                mBaseActivity!!.checkPermissionAudio()) {
                if (!mCameraHandler.isRecording) {
                    mCameraHandler.startRecording()
                } else {
                    mCameraHandler.stopRecording()
                }
            }
        }

        override fun onTakePhotoClicked() {
            takePhoto()
        }

        override fun onResetQuicksettingsClicked() {
            for (quickSetting in mQuickSettings) {
                if (quickSetting is ToggleSliderQuickSetting) {
                    // A toggle-slider resets both its switch and its slider value. The
                    // reloadSettings call below then reads the reset values back.
                    mCameraHandler.resetBooleanValue(quickSetting.mToggleFlag)
                    mCameraHandler.resetValue(quickSetting.mSliderFlag)
                } else if (quickSetting is SliderQuickSetting) {
                    mCameraHandler.resetValue(quickSetting.mFlag)
                }
            }

            reloadSettings()
        }
    }

    private val mSliderListener: SliderQuickSetting.Listener = object : SliderQuickSetting.Listener {
        override fun onValueChanged(setting: SliderQuickSetting) {
            mCameraHandler.setValue(setting.mFlag, setting.mValue)
        }
    }

    private val mToggleSliderListener: ToggleSliderQuickSetting.Listener
        = object : ToggleSliderQuickSetting.Listener {
        override fun onToggled(setting: ToggleSliderQuickSetting) {
            // Both values are sent, so the slider value is applied again when the switch changes.
            mCameraHandler.setBooleanValue(setting.mToggleFlag, setting.mToggleValue)
            mCameraHandler.setValue(setting.mSliderFlag, setting.mSliderValue)
        }

        override fun onSliderValueChanged(setting: ToggleSliderQuickSetting) {
            mCameraHandler.setValue(setting.mSliderFlag, setting.mSliderValue)
        }
    }

    /**
     * Each state sets the view mode and both menu flags. CONNECTED locks the screen orientation
     * and DISCONNECTED unlocks it. CONNECTING and RECORDING_VIDEO leave it as it is.
     */
    internal fun updateUi() {
        when (mState) {
            State.CONNECTED -> {
                mRootView?.setConnected()
                mShowQuickSettingsMenu = true
                mShowMoreSettingsMenu = true
                activity?.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LOCKED)
            }
            State.DISCONNECTED -> {
                // Disconnecting leaves fullscreen and resets the zoom, so the next connection
                // starts from a normal layout.
                showFullscreen(false)
                resetZoomLayout()
                mRootView?.setDisconnected()
                mShowQuickSettingsMenu = false
                mShowMoreSettingsMenu = false
                activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
            State.CONNECTING -> {
                showFullscreen(false)
                mRootView?.setConnecting()
                mShowQuickSettingsMenu = false
                mShowMoreSettingsMenu = false
            }
            State.RECORDING_VIDEO -> {
                mRootView?.setVideoRecording()
                mShowQuickSettingsMenu = true
                mShowMoreSettingsMenu = true
            }
        }

        // Called last so the crosshair title matches the visibility just applied to the view.
        updateCrosshairMenu()
    }

    private fun takePhoto() {
        // Without the storage permission, the photo request is silently skipped here.
        if (mBaseActivity!!.checkPermissionWriteExternalStorage()) {
            mCameraHandler.captureStill()
        }
    }

    /**
     * to access from CameraDialog
     */
    override fun getUSBMonitor(): USBMonitor {
        return mUSBMonitor
    }

    /**
     * Only marks the state. The camera opens later, through onConnect of the monitor listener.
     */
    override fun onDialogResult(canceled: Boolean) {
        if (!canceled) {
            mState = State.CONNECTING
        }
    }

    private val mOnDeviceConnectListener = object : USBMonitor.OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice?) {
            Toast.makeText(context,"USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show()
        }

        override fun onConnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?,
                               createNew: Boolean) {
            activity?.runOnUiThread {
                // Runs on the UI thread. The device is remembered so init() can reopen it after a
                // rebuild.
                mCameraHandler.open(ctrlBlock)
                mLastConnectedDevice = device
            }
        }

        override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
            // XXX you should check whether the comning device equal to camera device that currently using
            activity?.runOnUiThread {
                // Any disconnect report closes the open handler and returns the UI to
                // DISCONNECTED.
                mCameraHandler.close()
                mState = State.DISCONNECTED
            }
        }

        override fun onDettach(device: UsbDevice?) {
            Toast.makeText(context,"USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(device: UsbDevice?) {
            activity?.runOnUiThread {
                // A cancel reported by the monitor undoes the CONNECTING state set by
                // onDialogResult.
                mState = State.DISCONNECTED
            }
        }
    }

    /**
     * Changing this value pushes visibility straight to the view and updates the menu title.
     */
    internal var mDisplayCrossHair: Boolean by Delegates.observable(false
    ) { _, _, newShowCrosshair ->
        mRootView!!.toggleCrosshairs(newShowCrosshair)
        updateCrosshairMenu()
    }

    internal var mShowMoreSettingsMenu: Boolean by Delegates.observable(false
    ) { _, _, newShowSettingsMenu ->
        for (item in mCameraRelatedMenuItems) {
            item.isVisible = newShowSettingsMenu
        }
    }

    /**
     * The panel and the crosshairs never show together. Crosshairs appear only when the panel is
     * closed, the stream is live and mDisplayCrossHair is true.
     */
    internal var mShowQuickSettings: Boolean by Delegates.observable(false
    ) { _, _, newShowSettings ->
        mRootView?.toggleQuickSettings(newShowSettings)
        mRootView?.toggleCrosshairs(!newShowSettings && mState.canShowCrosshairs()
            && mDisplayCrossHair)
        updateCrosshairMenu()
    }

    internal var mShowQuickSettingsMenu: Boolean by Delegates.observable(false
    ) { _, _, newShowSettingsMenu ->
        mQuickSettingsMenuItem?.isVisible = newShowSettingsMenu

        // Hiding the menu entry also closes an open panel, through the mShowQuickSettings
        // observer.
        if (!newShowSettingsMenu) {
            mShowQuickSettings = false
        }
    }

    /**
     * Assigned in init(). Using it before the first onStart throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCameraHandler: UVCCameraHandler

}
