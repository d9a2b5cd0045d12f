/*
 * Robolectric as the phone, for the start and the tests: attaches the printer stand-in as a USB
 * device with permission, and hosts the real AldelinPrinterService the way Android would (its
 * binder for bindService, each intent the app starts delivered through onStartCommand, the main
 * looper run). Robolectric does neither of the last two by itself.
 */
package com.aldelin.agent.stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.aldelin.agent.AldelinPrinterService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Phone {
    val app = RuntimeEnvironment.getApplication()
    val usbManager = app.getSystemService(UsbManager::class.java)
    private val controller = Robolectric.buildService(AldelinPrinterService::class.java).create()
    val service: AldelinPrinterService = controller.get()
    private var startId = 0

    init {
        ShadowPrinterConnection.reset()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AldelinPrinterService::class.java), service.onBind(Intent())
        )
    }

    /** Attaches a USB device with one bulk in/out interface, with permission, as the printer. */
    fun attachPrinter(): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        ))
        val configuration = UsbConfiguration(1, "default", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "Aldelin", "Fiscal Printer", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "0001"
        })
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /**
     * Delivers the intents that the app has started to the service and runs the main looper, until
     * [done] holds or [seconds] of real time have passed; returns whether it holds.
     */
    fun runUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            deliverStartedIntents()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun deliverStartedIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.firstOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun destroy() {
        controller.destroy()
    }
}
