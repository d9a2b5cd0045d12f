/*
 * Lists the USB devices attached when the screen is created, and records the tapped one as the
 * selection. That selection is shown in the list, passed to the bound service and, if needed,
 * followed by a USB permission request. Start hands the current selection, possibly null, to the
 * service in a foreground-start intent, and Stop sends a stop intent. The service is bound in
 * onCreate and unbound in onDestroy. On connecting, the activity takes the service's selection and
 * running state, so a reopened screen shows what the service already holds.
 */
package com.aldelin.agent

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the attached USB devices, lets the user pick the printer, and starts and stops
 * AldelinPrinterService.
 */
class MainActivity : Activity() {

    private lateinit var usbManager: UsbManager
    private lateinit var adapter: UsbDeviceAdapter
    private lateinit var tvStatus: TextView
    /**
     * Null until a row is tapped or the bound service reports a device; Start sends it as it is,
     * so the service can receive a null extra.
     */
    private var selectedDevice: UsbDevice? = null
    /**
     * Set only between onServiceConnected and onServiceDisconnected. A tap before binding updates
     * the selection here but not in the service.
     */
    private var service: AldelinPrinterService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val bound = (binder as AldelinPrinterService.LocalBinder).getService()
            service = bound
            // The service's selection replaces a local one. When the service has none, the local
            // choice is kept.
            bound.getSelectedDevice()?.let {
                selectedDevice = it
                adapter.setSelectedDevice(it)
            }
            // Read once per connection, so the text does not follow later starts or stops.
            tvStatus.setText(if (bound.isRunning()) R.string.status_running else R.string.status_stopped)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        tvStatus = findViewById(R.id.tvStatus)

        // The row click handler calls selectDevice with the row's device.
        adapter = UsbDeviceAdapter(::selectDevice)
        val deviceList = findViewById<RecyclerView>(R.id.rvDevices)
        deviceList.layoutManager = LinearLayoutManager(this)
        deviceList.adapter = adapter
        // A one-time snapshot, so devices attached later appear only when the activity is created
        // again.
        adapter.updateDevices(usbManager.deviceList.values.toList())

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            startForegroundService(serviceIntent(AldelinPrinterService.ACTION_START_SERVICE)
                .putExtra(AldelinPrinterService.EXTRA_USB_DEVICE, selectedDevice))
        }
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            startService(serviceIntent(AldelinPrinterService.ACTION_STOP_SERVICE))
        }

        // Must come after adapter and tvStatus are assigned, because onServiceConnected uses both
        // lateinit fields.
        bindService(Intent(this, AldelinPrinterService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Unbinding does not stop a service that was started with Start; only Stop or the service
        // itself ends it.
        unbindService(connection)
        super.onDestroy()
    }

    private fun selectDevice(device: UsbDevice) {
        selectedDevice = device
        adapter.setSelectedDevice(device)
        // The service is told before permission is granted.
        service?.updateSelectedDevice(device)
        if (!usbManager.hasPermission(device)) {
            // FLAG_MUTABLE lets UsbManager add the device and grant result to the broadcast, and
            // setPackage keeps that broadcast inside this app.
            val permissionIntent = PendingIntent.getBroadcast(
                this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE
            )
            usbManager.requestPermission(device, permissionIntent)
        }
    }

    private fun serviceIntent(action: String) = Intent(this, AldelinPrinterService::class.java).setAction(action)

    companion object {
        const val ACTION_USB_PERMISSION = "com.aldelin.agent.USB_PERMISSION"
    }
}
