/*
 * Plays the platform's side of USB for tests: plugIn and unplug add or remove one fixed camera in
 * the shadow UsbManager and broadcast attach or detach, and answerPermission sends the result of a
 * USB permission request. Each idles the main looper afterwards, so receivers and what they post
 * have run before the caller asserts.
 */
package de.selviria.usbcam

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part, as the platform does it: a USB camera plugged in or out, USB permission answered. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    val camera: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1,
        "maker", "USB camera", "1.0", arrayOf(), "1", false, false, false, false, true)
        .build(IUsbSerialReader.Default())

    fun plugIn(hasPermission: Boolean = true) {
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(camera, hasPermission)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera))
        idle()
    }

    fun unplug() {
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(camera)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera))
        idle()
    }

    /** Answers the app's request for USB permission, sent to the receiver it registered for that. */
    fun answerPermission(granted: Boolean) {
        // Fails unless exactly one registered receiver listens for an action ending in
        // USB_PERMISSION, so exactly one such receiver must be registered when permission is
        // answered.
        val action = shadowOf(app).registeredReceivers
            .flatMap { it.intentFilter.actionsIterator().asSequence().toList() }
            .single { it.endsWith("USB_PERMISSION") }
        app.sendBroadcast(Intent(action).setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, camera)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
