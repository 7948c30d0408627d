/*
 * Base type for quick settings whose kind is reported as an enum value taken from the instance's
 * runtime class.
 */
package de.selviria.usbcam.modules.camerapreview.ui

abstract class QuickSetting {

    companion object {
        val LOG_TAG = QuickSetting::class.java.simpleName
    }

    enum class Type {
        Slider, ToggleSlider, Unknown
    }


    /**
     * Computed on every read; any other subclass reports Unknown.
     */
    val mType: Type
        get() = when (this) {
            is SliderQuickSetting -> Type.Slider
            is ToggleSliderQuickSetting -> Type.ToggleSlider
            else -> Type.Unknown
        }
}
