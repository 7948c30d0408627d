/*
 * Builds a list of quick settings of the kind QuickSettingsAdapter displays. It reads each
 * control's current value from the camera handler once and pairs that value with a label resolved
 * from resources. A single control becomes a SliderQuickSetting. A pair of controls becomes a
 * ToggleSliderQuickSetting that holds a boolean toggle and an int slider. Entries are appended in
 * call order, and each one keeps its flag next to the value that was read for it.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import android.content.Context
import android.support.annotation.StringRes

import com.serenegiant.usbcameracommon.UVCCameraHandler

import de.selviria.usbcam.R

object QuickSettingsFactory {
	val LOG_TAG: String = QuickSettingsFactory::class.java.simpleName

	/**
	 * Every call returns a new list. Its values are snapshots taken during this call and are not
	 * refreshed here afterwards.
	 */
	fun createQuickSettings(context: Context, cameraHandler: UVCCameraHandler) : ArrayList<QuickSetting> {
		val settings = ArrayList<QuickSetting>()

		// The numeric flags are UVC control identifiers understood by the camera handler
		addSliderSetting(context, cameraHandler, -2147483647, R.string.preview_view_quicksettings_label_brightness, settings)
		addSliderSetting(context, cameraHandler, -2147483646, R.string.preview_view_quicksettings_label_contrast, settings)
		addSliderSetting(context, cameraHandler, -2147483644, R.string.preview_view_quicksettings_label_hue, settings)
		addSliderSetting(context, cameraHandler, -2147483640, R.string.preview_view_quicksettings_label_saturation, settings)
		addSliderSetting(context, cameraHandler, -2147483616, R.string.preview_view_quicksettings_label_gamma, settings)
		addToggleSliderSetting(context, cameraHandler,
				-2147479552, R.string.preview_view_quicksettings_label_wb_temp_auto,
				-2147483584, R.string.preview_view_quicksettings_label_wb_temp,
				settings)
		addSliderSetting(context, cameraHandler, -2147483392, R.string.preview_view_quicksettings_label_backlight, settings)
		addSliderSetting(context, cameraHandler, -2147483136, R.string.preview_view_quicksettings_label_gain, settings)

		addToggleSliderSetting(context, cameraHandler,
				2, R.string.preview_view_quicksettings_label_exposure_auto,
				8, R.string.preview_view_quicksettings_label_exposure,
				settings)

		return settings
	}

	private fun addToggleSliderSetting(context: Context, cameraHandler: UVCCameraHandler, toggleFlag: Int, @StringRes toggleLabelRes : Int, sliderFlag: Int, @StringRes sliderLabelRes: Int, settings: ArrayList<QuickSetting> ) {
		// The toggle is read with getBooleanValue and the slider with getValue, each by its own
		// flag.
		val toggleValue = cameraHandler.getBooleanValue(toggleFlag)
		val toggleLabel = context.getString(toggleLabelRes)
		val sliderValue = cameraHandler.getValue(sliderFlag)
		val sliderLabel = context.getString(sliderLabelRes)
		val newSetting = ToggleSliderQuickSetting(
				toggleValue, toggleFlag, toggleLabel,
				sliderValue, sliderFlag, sliderLabel
		)
		settings.add(newSetting)
	}

	private fun addSliderSetting(context: Context, cameraHandler: UVCCameraHandler, flag: Int, @StringRes label: Int, settings: ArrayList<QuickSetting> ) {
		val value = cameraHandler.getValue(flag)
		val labelString = context.getString(label)
		// The label is turned into a String now, so the setting never needs a Context afterwards.
		settings.add(SliderQuickSetting(value, flag, labelString))
	}
}
