/*
 * Pairs an on/off value and an integer slider value, each with its own flag and label, and reports
 * changes to either through one optional listener.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import kotlin.properties.Delegates

/**
 * Initial values seed the delegates directly, so construction fires no callback.
 */
class ToggleSliderQuickSetting(
    initialToggleValue: Boolean,
    val mToggleFlag: Int,
    val mToggleLabel: String,
    initialSliderValue: Int,
    val mSliderFlag: Int,
    val mSliderLabel: String
) : QuickSetting() {
    companion object {
        val LOG_TAG = ToggleSliderQuickSetting::class.java.simpleName
    }
    interface Listener {
        fun onToggled(setting: ToggleSliderQuickSetting)
        fun onSliderValueChanged(setting: ToggleSliderQuickSetting)
    }
    /**
     * Only one listener is held; while it is null, changes go unreported.
     */
    var mListener: Listener? = null
    // Every assignment notifies the listener, even when the value is unchanged
    var mToggleValue: Boolean by Delegates.observable(initialToggleValue) { property, oldValue, newValue ->
        mListener?.onToggled(this)
    }
    var mSliderValue: Int by Delegates.observable(initialSliderValue) { property, oldValue, newValue ->
        mListener?.onSliderValueChanged(this)
    }
}
