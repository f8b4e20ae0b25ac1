/*
 * Feeds a list of selectable bound devices to a RecyclerView, creating a BoundDeviceViewHolder for
 * each row, all sharing the same click listener.
 */
package travel.opas.client.ui.add_phone

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import travel.opas.client.R
import travel.opas.client.api.response.BoundDevice

class BoundDevicesAdapter(private var devices: List<SelectableItem<BoundDevice>>, private val clickListener: BoundDeviceViewHolder.ClickListener?) : RecyclerView.Adapter<BoundDeviceViewHolder>() {

    fun setDevices(devices: List<SelectableItem<BoundDevice>>) {
        // Only swaps the reference; no change notification is sent here.
        this.devices = devices
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoundDeviceViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bound_device, parent, false)
        return BoundDeviceViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: BoundDeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount(): Int {
        return devices.size
    }

}
