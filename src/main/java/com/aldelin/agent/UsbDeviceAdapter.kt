/*
 * Lists USB devices in a RecyclerView, one row per device showing its name and hex vendor and
 * product IDs, and marks one selected row. updateDevices replaces the whole list and redraws it,
 * while setSelectedDevice redraws only the old and new selected rows. Row taps go to the caller's
 * callback, and the adapter never selects a device by itself.
 */
package com.aldelin.agent

import android.hardware.usb.UsbDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class UsbDeviceAdapter(
    private val onDeviceClick: (UsbDevice) -> Unit
) : RecyclerView.Adapter<UsbDeviceAdapter.DeviceViewHolder>() {

    private var devices = mutableListOf<UsbDevice>()
    private var selectedDevice: UsbDevice? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        // Falls back from product name to manufacturer name, then to a fixed label when both are
        // null.
        val deviceName = device.productName ?: device.manufacturerName ?: "USB Device"
        holder.tvDeviceName.text = deviceName
        // Four-digit uppercase hex, so vendor ID 1155 shows as 0x0483.
        val vid = "0x%04X".format(device.vendorId)
        val pid = "0x%04X".format(device.productId)
        holder.tvDeviceInfo.text = "Vendor ID: $vid, Product ID: $pid"
        // Show the selection marker only for the selected device
        holder.ivSelected.visibility = if (device == selectedDevice) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            onDeviceClick(device)
        }
    }

    override fun getItemCount(): Int = devices.size

    /**
     * Copies into the adapter's own list, so later changes to newDevices don't reach it, then
     * redraws every row.
     */
    fun updateDevices(newDevices: List<UsbDevice>) {
        devices.clear()
        devices.addAll(newDevices)
        notifyDataSetChanged()
    }

    /**
     * Redraws only rows whose marker changes; a device not in the list gives index -1 and is
     * skipped, and null clears the selection.
     */
    fun setSelectedDevice(device: UsbDevice?) {
        val oldSelected = selectedDevice
        selectedDevice = device
        if (oldSelected != null) {
            val oldIndex = devices.indexOf(oldSelected)
            if (oldIndex != -1) notifyItemChanged(oldIndex)
        }
        if (device != null) {
            val newIndex = devices.indexOf(device)
            if (newIndex != -1) notifyItemChanged(newIndex)
        }
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDeviceName: TextView = itemView.findViewById(R.id.tvDeviceName)
        val tvDeviceInfo: TextView = itemView.findViewById(R.id.tvDeviceInfo)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
    }
}
