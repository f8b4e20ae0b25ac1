/*
 * Shows one bound device in a RecyclerView row. bind stores the device and forwards clicks and
 * long clicks to the listener along with this holder. It also fills in the name, the last-use
 * time, a current-device label and a selection check.
 */
package travel.opas.client.ui.add_phone

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import android.widget.TextView
import travel.opas.client.R

import travel.opas.client.api.response.BoundDevice

private val View.deviceNameTextView: TextView get() = findViewById(R.id.deviceNameTextView)
private val View.dateTextView: TextView get() = findViewById(R.id.dateTextView)
private val View.currentLabelTextView: View get() = findViewById(R.id.currentLabelTextView)
private val View.checkImageView: View get() = findViewById(R.id.checkImageView)

class BoundDeviceViewHolder(private val view: View, private val clickListener: ClickListener?) : RecyclerView.ViewHolder(view) {
    // Set on each bind; listeners read it from the holder, so it must not be accessed before the
    // first bind.
    lateinit var device: BoundDevice

    fun bind(item: SelectableItem<BoundDevice>) {
        this.device = item.data

        view.setOnClickListener { clickListener?.onBoundDeviceViewHolderClick(this) }
        // Without a listener the long click returns false, leaving the event unconsumed.
        view.setOnLongClickListener { clickListener?.onBoundDeviceViewHolderLongClick(this) ?: false }
        view.deviceNameTextView.text = device.name

        val format = SimpleDateFormat("dd MMMM HH:mm:ss", Locale.getDefault())

        // A null lastUsedAt formats as epoch millisecond 0; the pattern has no year, giving text
        // such as "05 March 14:02:09".
        view.dateTextView.text =
            format.format(
                item.data.lastUsedAt ?: 0
            )

        // A null thisDevice counts as false and hides the label.
        view.currentLabelTextView.visibility = if (device.thisDevice == true) View.VISIBLE else View.GONE
        view.checkImageView.visibility = if (item.isSelectable) View.VISIBLE else View.GONE
        view.checkImageView.isSelected = item.isSelected
    }

    interface ClickListener {
        fun onBoundDeviceViewHolderClick(holder: BoundDeviceViewHolder)

        fun onBoundDeviceViewHolderLongClick(holder: BoundDeviceViewHolder): Boolean
    }
}
