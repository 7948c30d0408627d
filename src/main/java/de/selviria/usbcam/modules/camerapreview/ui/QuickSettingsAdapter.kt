/*
 * Shows a list of quick settings in a RecyclerView with one row layout per setting type: a plain
 * slider, or a toggle switch plus a slider. Binding copies a setting's current values into the
 * row's views and then installs listeners that write user edits straight back into that setting
 * object. A row may be recycled for a different setting, so each bind detaches the old listeners
 * before it assigns new values and attaches fresh ones afterwards. The list is held by reference,
 * so edits land in the caller's own setting objects.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import android.content.Context
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar

import de.selviria.usbcam.R

class QuickSettingsAdapter(private val mContext: Context, private val mSettings: ArrayList<QuickSetting>) : RecyclerView.Adapter<QuickSettingsAdapter.QuickSettingsViewHolder>() {
	companion object {
		val LOG_TAG: String = QuickSettingsAdapter::class.java.simpleName
	}

	var mListener : Listener? = null

	interface Listener {

	}

	override fun getItemViewType(position: Int): Int {
		// The view type is the Type enum's ordinal. onCreateViewHolder turns it back into a Type
		// with values()[viewType], so both methods depend on the same enum order.
		return mSettings[position].mType.ordinal
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickSettingsViewHolder {
		return when (QuickSetting.Type.values()[viewType]) {
			 QuickSetting.Type.Slider -> SliderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_slider, parent, false))
			 QuickSetting.Type.ToggleSlider -> ToggleSliderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_toggle_slider, parent, false))
			 // A setting whose type is Unknown fails here, when its row is first created, not when
			 // the row is bound.
			 QuickSetting.Type.Unknown -> throw IllegalStateException("QuickSetting unknown, implement type in QuickSettings.mType")
		}
	}

	override fun getItemCount(): Int {
		return mSettings.size
	}

	override fun onBindViewHolder(holder: QuickSettingsViewHolder, position: Int) {
		// The holder's class picks the branch, and the casts below assume each setting's mType
		// matches its class. A Slider-typed setting that is not a SliderQuickSetting would throw
		// ClassCastException.
		when (holder) {
			is SliderViewHolder -> {
				val setting = (mSettings[position] as SliderQuickSetting)
				holder.mLabelTextView.text = setting.mLabel
				// The listener of the setting this holder showed before must not get the new value.
				holder.mSeekbar.setOnSeekBarChangeListener(null)
				holder.mSeekbar.progress = setting.mValue

				// The listener is attached only after progress has been assigned, so binding by
				// itself never writes a value back into the setting.
				holder.mSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
					override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
						// fromUser is ignored here. Assigning mValue runs SliderQuickSetting's
						// observable setter, which passes the change on to that setting's own
						// listener.
						setting.mValue = progress
					}

					override fun onStartTrackingTouch(seekBar: SeekBar?) {}
					override fun onStopTrackingTouch(seekBar: SeekBar?) {}
				})
			}

			is ToggleSliderViewHolder -> {

				val setting = (mSettings[position] as ToggleSliderQuickSetting)
				holder.mToggleLabelTextView.text = setting.mToggleLabel
				// This is cleared for the same reason as the seek bar listener: assigning
				// isChecked would otherwise call the previous setting's listener.
				holder.mToggleSwitch.setOnCheckedChangeListener(null)
				holder.mToggleSwitch.isChecked = setting.mToggleValue

				holder.mLabelTextView.text = setting.mSliderLabel
				holder.mSeekbar.setOnSeekBarChangeListener(null)
				holder.mSeekbar.progress = setting.mSliderValue

				holder.mSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {

					override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
						setting.mSliderValue = progress
					}

					override fun onStartTrackingTouch(seekBar: SeekBar?) {}
					override fun onStopTrackingTouch(seekBar: SeekBar?) {}
				})

				// This is attached after isChecked has been assigned, so binding the row does not
				// echo the stored toggle value back into the setting.
				holder.mToggleSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
					override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
						setting.mToggleValue = isChecked
					}
				})
			}
		}
	}

	/**
	 * This common base lets one adapter hold both kinds of row. It adds nothing to
	 * RecyclerView.ViewHolder.
	 */
	open class QuickSettingsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

	open class SliderViewHolder(itemView: View): QuickSettingsViewHolder(itemView) {
		/**
		 * These custom getters have no backing field, so each read runs findViewById again on the
		 * row view.
		 */
		val mSeekbar: AppCompatSeekBar
			get() = itemView.findViewById(R.id.seekbar)

		val mLabelTextView: AppCompatTextView
			get() = itemView.findViewById(R.id.slider_label_text_view)
	}

	/**
	 * It looks up the same seek bar and slider label ids as SliderViewHolder, and adds a switch
	 * with its own label.
	 */
	class ToggleSliderViewHolder(itemView: View): QuickSettingsViewHolder(itemView) {
		val mToggleLabelTextView: AppCompatTextView
			get() = itemView.findViewById(R.id.toggle_label_text_view)

		val mToggleSwitch: SwitchCompat
			get() = itemView.findViewById(R.id.toggle_switch)

		val mSeekbar: AppCompatSeekBar
			get() = itemView.findViewById(R.id.seekbar)

		val mLabelTextView: AppCompatTextView
			get() = itemView.findViewById(R.id.slider_label_text_view)
	}
}
