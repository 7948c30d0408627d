/*
 * Holds one slider control's flag, label and current value, and reports changes to that value to
 * an optional listener.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import kotlin.properties.Delegates

class SliderQuickSetting(initialValue: Int, val mFlag: Int, val mLabel: String) : QuickSetting() {
	companion object {
		val LOG_TAG: String = SliderQuickSetting::class.java.simpleName
	}

	interface Listener {
		fun onValueChanged(setting: SliderQuickSetting)
	}

	/**
	 * Delegates.observable calls back after every assignment, even one that leaves the value
	 * unchanged, but never for initialValue.
	 */
	var mValue: Int by Delegates.observable(initialValue, {_, _, _ ->
		mListener?.onValueChanged(this)
	})

	var mListener: Listener? = null
}
