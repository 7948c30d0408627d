/*
 * Robolectric tests that drive MainActivity as a user would, through the toolbar menu, the
 * floating buttons and touch events on the preview, while Host plays the platform by plugging the
 * camera in or out and answering USB permission. setUp gives each test a fresh activity and a
 * known list of camera sizes. Tests then check views, menu items, toasts, dialogs and files
 * written to the app's external folders. Most helpers idle the main looper after acting, because
 * the camera's callbacks are posted there and have not run until then; pickCamera does not, so a
 * test can see the state while connecting. assertLayout holds the checks that every connected or
 * disconnected state must pass.
 */
package de.selviria.usbcam

import android.Manifest
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.graphics.drawable.LayerDrawable
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.github.clans.fab.FloatingActionButton
import com.serenegiant.usb.Size
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler
import de.selviria.usbcam.modules.camerapreview.ui.CameraPreviewFragment
import de.selviria.usbcam.modules.camerapreview.ui.MainActivity
import de.selviria.usbcam.modules.camerapreview.ui.QuickSettingsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import android.support.v7.app.AlertDialog as SupportAlertDialog

@RunWith(RobolectricTestRunner::class)
class CameraPreviewTest {

    /**
     * Rebuilt in setUp for each test and kept so a test can move the activity through its
     * lifecycle, as usbNoticesOnlyWhileStarted does with stop.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, not a stored value, so it always reads the activity of the current controller.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // SUPPORTED_SIZES is static and outlives a test, so a size one test adds or replaces would
        // reach the next; refilling it before the activity is built gives every test 320x240,
        // 640x480 and 1280x720. The handler copies the list when a camera opens, so a test must
        // change it before connecting.
        AbstractUVCCameraHandler.SUPPORTED_SIZES.clear()
        AbstractUVCCameraHandler.SUPPORTED_SIZES.addAll(listOf(Size(320, 240), Size(640, 480), Size(1280, 720)))
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle after it runs what those steps posted.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.idle()
    }

    /**
     * The view type comes from the call site, so a wrong type fails with ClassCastException where
     * the view is used.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    private fun menuItem(id: Int) = view<Toolbar>(R.id.toolbar).menu.findItem(id)

    private fun select(id: Int) {
        // Runs the same handler as tapping the item, then idles so that what the handler posted
        // has run.
        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        Host.idle()
    }

    private fun click(id: Int) {
        view<View>(id).performClick()
        Host.idle()
    }

    /**
     * Advances the main looper's clock by one second, longer than the platform's double-tap and
     * long-press timeouts, so a gesture detector's delayed messages, such as a confirmed single
     * tap or a long press, are delivered.
     */
    private fun waitForGestures() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Granted on the application's shadow, so later permission checks in the activity see the
     * permission as granted.
     */
    private fun grant(vararg permissions: String) = shadowOf(Host.app).grantPermissions(*permissions)

    /**
     * A folder not yet created gives null from listFiles; orEmpty turns that into no files, so a
     * count of 0 also covers a folder never written.
     */
    private fun files(type: String) = Host.app.getExternalFilesDir(type)!!.listFiles().orEmpty()

    /** Connect button, then the camera picked in the device dialog. */
    private fun pickCamera() {
        click(R.id.fab_menu_connect_button)
        // Item 0 is the only camera, since Host plugs in one device; no idle follows, so callers
        // can still see the state while the camera opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    }

    private fun connect() {
        Host.plugIn()
        pickCamera()
        Host.idle()
    }

    private fun sizeDialog(): SupportAlertDialog {
        select(R.id.resolution)
        // The cast fails if choosing the item showed no new dialog and an older dialog of another
        // type is the latest.
        return ShadowDialog.getLatestDialog() as SupportAlertDialog
    }

    /**
     * One pointer with the same down and event time and no meta state; the time defaults to the
     * clock now.
     */
    private fun touch(target: View, action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()) =
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))

    private fun tap(target: View, time: Long = SystemClock.uptimeMillis()) {
        // The up comes 10 ms after the down at the same point; a caller that passes times can
        // space two taps 100 ms apart for a double tap.
        touch(target, MotionEvent.ACTION_DOWN, 50f, 50f, time)
        touch(target, MotionEvent.ACTION_UP, 50f, 50f, time + 10)
    }

    /** Two fingers on the centre that move from `from` to `to` pixels apart. */
    private fun pinch(target: View, from: Float, to: Float) {
        // Pointer it sits at x = 160 + (2*it - 1) * span / 2: with span 80, one finger is at 120
        // and two are at 120 and 200, centred on 160 and exactly span apart.
        fun event(action: Int, fingers: Int, span: Float): MotionEvent {
            val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 160f + (it * 2 - 1) * span / 2; y = 200f } }
            return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0)
        }
        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below refer to the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, from))
        target.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, 2, from))
        // Ten moves widen the span in even steps: from 80 to 300 the span is 102 after step 1 and
        // 300 after step 10.
        for (step in 1..10) {
            target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 10))
        }
        target.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, 2, to))
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, to))
    }

    /** A row of the quick settings, all laid out at once. */
    private fun row(index: Int): View {
        // Width exactly 320 and height spec 0, which is UNSPECIFIED, let the list take the full
        // height of all its rows; laid out at that height it creates a child for every item, so
        // the child at index is the row at that adapter position.
        val rows = view<RecyclerView>(R.id.quick_settings_recycler_view)
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0)
        rows.layout(0, 0, 320, rows.measuredHeight)
        return rows.getChildAt(index)
    }

    private fun assertLayout(connected: Boolean) {
        assertTrue(visible(R.id.fab_menu))
        assertEquals(if (connected) "disconnect" else "connect",
            view<FloatingActionButton>(R.id.fab_menu_connect_button).labelText)
        // The button's background is a LayerDrawable whose last layer is the icon;
        // createdFromResId tells which drawable resource built it.
        val icon = (view<View>(R.id.fab_menu_connect_button).background as LayerDrawable).let { it.getDrawable(it.numberOfLayers - 1) }
        assertEquals(if (connected) R.drawable.ic_plugged else R.drawable.ic_unplugged, shadowOf(icon).createdFromResId)
        assertEquals(connected, view<View>(R.id.fab_menu_item_record_video).isEnabled)
        assertEquals(connected, view<View>(R.id.fab_menu_item_take_photo).isEnabled)
        assertFalse(visible(R.id.progress_bar))
        assertFalse(visible(R.id.fab_stop_video_record_button))
        assertEquals(connected, menuItem(R.id.quick_settings).isVisible)
        assertEquals(connected, menuItem(R.id.flip_horizontally).isVisible)
        assertEquals(connected, menuItem(R.id.resolution).isVisible)
        // Connected, the activity locks its orientation; disconnected, it leaves orientation to
        // the system.
        assertEquals(if (connected) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            activity.requestedOrientation)
        // Cross hairs and quick settings are checked only when disconnected, since while connected
        // the menu may show either.
        if (!connected) {
            assertFalse(visible(R.id.cross_hairs_view))
            assertFalse(visible(R.id.quick_settings_container_view))
        }
    }

    private fun assertPreviewRatio(width: Int, height: Int) {
        val preview = view<View>(R.id.camera_texture_view)
        // Compares aspect ratios within 0.01: 640x480 is about 1.333 and 1280x720 about 1.778, so
        // the sizes are told apart.
        assertEquals(width.toDouble() / height, preview.width.toDouble() / preview.height, 0.01)
    }

    @Test
    fun startsDisconnected() {
        assertEquals("USB Camera", view<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertLayout(connected = false)
        assertTrue(menuItem(R.id.imprint).isVisible)
        assertTrue(menuItem(R.id.licenses).isVisible)
    }

    @Test
    fun usbNoticesOnlyWhileStarted() {
        Host.plugIn()
        assertEquals("USB_DEVICE_ATTACHED", ShadowToast.getTextOfLatestToast())
        Host.unplug()
        assertEquals("USB_DEVICE_DETACHED", ShadowToast.getTextOfLatestToast())

        // ShadowToast.reset clears the earlier toasts, so the count of 0 shows that a plug-in
        // while stopped gives no toast.
        controller.stop()
        ShadowToast.reset()
        Host.plugIn()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun connectShowsConnectingThenPreviewAt640x480() {
        Host.plugIn()
        pickCamera()
        // Before the idle the camera's posted callbacks have not run, so the progress bar shows
        // and the menu is hidden.
        assertTrue(visible(R.id.progress_bar))
        assertFalse(visible(R.id.fab_menu))

        Host.idle()
        assertLayout(connected = true)
        assertPreviewRatio(640, 480)
    }

    @Test
    fun cameraWithout640x480OpensAtItsSmallestSize() {
        AbstractUVCCameraHandler.SUPPORTED_SIZES.clear()
        AbstractUVCCameraHandler.SUPPORTED_SIZES.addAll(listOf(Size(1440, 1080), Size(1280, 720)))
        // Without 640x480, the expected preview is 1280x720, the smaller of the two offered sizes.
        connect()
        assertLayout(connected = true)
        assertPreviewRatio(1280, 720)
    }

    @Test
    fun cancelledDialogChangesNothingAndRefusedPermissionDisconnects() {
        // Plugged in without USB permission, the camera makes a pick ask for permission and wait
        // for the answer.
        Host.plugIn(hasPermission = false)
        click(R.id.fab_menu_connect_button)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        Host.idle()
        assertLayout(connected = false)

        pickCamera()
        assertTrue(visible(R.id.progress_bar))
        // A refusal ends the wait back in the disconnected layout; a later pick answered with a
        // grant connects.
        Host.answerPermission(granted = false)
        assertLayout(connected = false)

        pickCamera()
        Host.answerPermission(granted = true)
        assertLayout(connected = true)
    }

    @Test
    fun disconnectButtonAndUnplugCloseTheCamera() {
        connect()
        select(R.id.show_or_hide_cross_hair)
        pinch(view(R.id.zoom_layout), 80f, 300f)
        tap(view(R.id.zoom_layout))
        waitForGestures()
        click(R.id.fab_menu_connect_button)
        assertLayout(connected = false)
        // Disconnecting after a zoom and a tap shows the action bar again, and once the idle has
        // run posted work, the preview's scale is back to 1.
        assertTrue(activity.supportActionBar!!.isShowing)
        Host.idle()
        assertEquals(1f, view<View>(R.id.camera_texture_view).scaleX, 0.001f)

        pickCamera()
        Host.idle()
        assertLayout(connected = true)
        // Unplugging alone, through the detach broadcast, closes the camera without the disconnect
        // button.
        Host.unplug()
        assertLayout(connected = false)
    }

    @Test
    fun photoNeedsStoragePermission() {
        connect()
        click(R.id.fab_menu_item_take_photo)
        // Without storage permission no picture is written and the activity asks for it; once
        // granted, the same click writes one file.
        assertEquals(0, files(Environment.DIRECTORY_PICTURES).size)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.fab_menu_item_take_photo)
        assertEquals(1, files(Environment.DIRECTORY_PICTURES).size)
    }

    @Test
    fun doubleTapTakesPhotoOnlyWhileConnected() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val zoomLayout = view<View>(R.id.zoom_layout)
        // Explicit times make each pair a double tap 100 ms apart and start the second pair 1000
        // ms after the first, so the pairs do not join.
        val time = SystemClock.uptimeMillis()
        tap(zoomLayout, time)
        tap(zoomLayout, time + 100)
        assertEquals(0, files(Environment.DIRECTORY_PICTURES).size)

        connect()
        tap(zoomLayout, time + 1000)
        tap(zoomLayout, time + 1100)
        assertEquals(1, files(Environment.DIRECTORY_PICTURES).size)
    }

    @Test
    fun recordVideoNeedsAudioPermissionAndStopReturnsToConnected() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        connect()
        click(R.id.fab_menu_item_record_video)
        // With storage granted but not RECORD_AUDIO, recording does not start.
        assertFalse(visible(R.id.fab_stop_video_record_button))

        grant(Manifest.permission.RECORD_AUDIO)
        click(R.id.fab_menu_item_record_video)
        assertTrue(visible(R.id.fab_stop_video_record_button))
        assertFalse(visible(R.id.fab_menu))
        assertFalse(visible(R.id.progress_bar))
        // Starting a recording creates its file at once in the Movies folder.
        assertEquals(1, files(Environment.DIRECTORY_MOVIES).size)

        click(R.id.fab_stop_video_record_button)
        assertLayout(connected = true)
    }

    @Test
    fun quickSettingsShowSetAndResetTheCameraControls() {
        connect()
        select(R.id.show_or_hide_cross_hair)
        select(R.id.quick_settings)
        assertTrue(visible(R.id.quick_settings_container_view))
        assertFalse(visible(R.id.cross_hairs_view))

        // Nine rows: row 0 is the brightness slider at its default of 50, row 5 the white balance
        // auto switch, on by default.
        assertEquals(9, view<RecyclerView>(R.id.quick_settings_recycler_view).adapter!!.itemCount)
        assertEquals("Brightness", row(0).findViewById<TextView>(R.id.slider_label_text_view).text)
        assertEquals("White balance auto", row(5).findViewById<TextView>(R.id.toggle_label_text_view).text)
        assertEquals(50, row(0).findViewById<AppCompatSeekBar>(R.id.seekbar).progress)
        row(0).findViewById<AppCompatSeekBar>(R.id.seekbar).progress = 80
        row(5).findViewById<SwitchCompat>(R.id.toggle_switch).isChecked = false
        // Scrolled out of sight, a row is bound again to another setting of its type.
        val rows = view<RecyclerView>(R.id.quick_settings_recycler_view)
        val adapter = rows.adapter as QuickSettingsAdapter
        // Rebinding row 0's holder to position 1 and row 5's to position 8 gives those views other
        // settings, so the checks after reloadSettings pass only if the values set above were kept
        // outside the views and bound back.
        adapter.bindViewHolder(rows.getChildViewHolder(row(0)) as QuickSettingsAdapter.QuickSettingsViewHolder, 1)
        adapter.bindViewHolder(rows.getChildViewHolder(row(5)) as QuickSettingsAdapter.QuickSettingsViewHolder, 8)

        (activity.supportFragmentManager.findFragmentById(R.id.camera_preview_fragment)
            as CameraPreviewFragment).reloadSettings()
        assertEquals(80, row(0).findViewById<AppCompatSeekBar>(R.id.seekbar).progress)
        assertFalse(row(5).findViewById<SwitchCompat>(R.id.toggle_switch).isChecked)

        // Reset returns both settings to their defaults, 50 and on.
        click(R.id.quick_settings_reset_button)
        assertEquals(50, row(0).findViewById<AppCompatSeekBar>(R.id.seekbar).progress)
        assertTrue(row(5).findViewById<SwitchCompat>(R.id.toggle_switch).isChecked)

        // Closing the quick settings brings back the cross hairs that were shown before they
        // opened.
        select(R.id.quick_settings)
        assertFalse(visible(R.id.quick_settings_container_view))
        assertTrue(visible(R.id.cross_hairs_view))
    }

    @Test
    fun flipMirrorsThePreviewAndTheTitleOffersReset() {
        connect()
        select(R.id.flip_horizontally)
        // A flip is a negative scale on the preview; each axis toggles on its own and each menu
        // title names the next action.
        assertTrue(view<View>(R.id.camera_texture_view).scaleX < 0)
        assertEquals("Reset horizontal flip", menuItem(R.id.flip_horizontally).title)
        select(R.id.flip_vertically)
        assertTrue(view<View>(R.id.camera_texture_view).scaleY < 0)
        select(R.id.flip_horizontally)
        assertTrue(view<View>(R.id.camera_texture_view).scaleX > 0)
        assertEquals("Flip horizontally", menuItem(R.id.flip_horizontally).title)
        assertEquals("Reset vertical flip", menuItem(R.id.flip_vertically).title)
    }

    @Test
    fun resolutionDialogListsEachSizeOnceAndReopensAtThePick() {
        // 640x480 is now in the list twice, yet the dialog must list it once, with index 1, the
        // open size, checked.
        AbstractUVCCameraHandler.SUPPORTED_SIZES.add(Size(640, 480))
        connect()
        val dialog = sizeDialog()
        val sizes = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it) }
        assertEquals(listOf("320x240", "640x480", "1280x720"), sizes)
        assertEquals(1, dialog.listView.checkedItemPosition)

        // Picking position 2 reopens the camera at 1280x720, and the dialog opened next has that
        // size checked.
        dialog.listView.performItemClick(null, 2, 2)
        Host.idle()
        assertLayout(connected = true)
        assertPreviewRatio(1280, 720)
        assertEquals(2, sizeDialog().listView.checkedItemPosition)
    }

    @Test
    fun resolutionIsNotAvailableWhileRecording() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        connect()
        click(R.id.fab_menu_item_record_video)
        // The latest dialog is kept to show that the menu item opens no new one while recording.
        val dialogBefore = ShadowDialog.getLatestDialog()
        select(R.id.resolution)
        assertEquals("Not available while recording", ShadowToast.getTextOfLatestToast())
        assertEquals(dialogBefore, ShadowDialog.getLatestDialog())
    }

    @Test
    fun crossHairsShowHideAndMoveAfterALongPress() {
        connect()
        select(R.id.show_or_hide_cross_hair)
        assertTrue(visible(R.id.cross_hairs_view))
        assertEquals("Hide cross hair", menuItem(R.id.show_or_hide_cross_hair).title)

        val crossHairs = view<View>(R.id.cross_hairs_view)
        val centreX = crossHairs.width / 2f
        val centreY = crossHairs.height / 2f
        // The down at the centre is consumed; after the wait the long press fires and vibrates for
        // 75 ms, and the move then carries the cross hairs to 20, 30.
        assertTrue(touch(crossHairs, MotionEvent.ACTION_DOWN, centreX, centreY))
        waitForGestures()
        assertEquals(75L, shadowOf(Host.app.getSystemService(Vibrator::class.java)).milliseconds)
        touch(crossHairs, MotionEvent.ACTION_MOVE, 20f, 30f)
        touch(crossHairs, MotionEvent.ACTION_UP, 20f, 30f)

        // After the move the old centre no longer takes a down, while the new point does.
        assertFalse(touch(crossHairs, MotionEvent.ACTION_DOWN, centreX, centreY))
        assertTrue(touch(crossHairs, MotionEvent.ACTION_DOWN, 20f, 30f))
        touch(crossHairs, MotionEvent.ACTION_UP, 20f, 30f)

        select(R.id.show_or_hide_cross_hair)
        assertFalse(visible(R.id.cross_hairs_view))
        assertEquals("Show cross hair", menuItem(R.id.show_or_hide_cross_hair).title)
    }

    @Test
    fun tapTogglesFullscreenWhileConnected() {
        val zoomLayout = view<View>(R.id.zoom_layout)
        val decor = activity.window.decorView
        tap(zoomLayout)
        waitForGestures()
        // Before connecting, a tap does not hide the action bar.
        assertTrue(activity.supportActionBar!!.isShowing)

        connect()
        tap(zoomLayout)
        waitForGestures()
        assertFalse(activity.supportActionBar!!.isShowing)
        // Connected, a tap hides the action bar and sets HIDE_NAVIGATION on the decor view.
        assertNotEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // Clearing the flags and then regaining window focus must bring them back while
        // fullscreen.
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertNotEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // A second tap leaves fullscreen and clears the flag.
        tap(zoomLayout)
        waitForGestures()
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    @Test
    fun pinchZoomsThePreview() {
        connect()
        // A pinch from 80 to 300 pixels apart must zoom in, to a scale of at most 36.
        pinch(view(R.id.zoom_layout), 80f, 300f)
        val scale = view<View>(R.id.camera_texture_view).scaleX
        assertTrue(scale > 1f && scale <= 36f)
    }
}
