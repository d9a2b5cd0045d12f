/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: only the members
 * that AldelinPrinter calls. It finds a bulk in/out interface on the device and talks to it through
 * Android's USB host API (claim, CDC line coding, bulk transfers, release).
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class UsbSerialProber {
    /** A driver for the device's first interface with a bulk in and a bulk out endpoint, or null. */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            val bulk = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            val output = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            if (input != null && output != null) {
                return UsbSerialDriver(listOf(UsbSerialPort(iface, input, output)))
            }
        }
        return null
    }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}

class UsbSerialDriver(val ports: List<UsbSerialPort>)

class UsbSerialPort(
    private val usbInterface: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint
) {
    private var connection: UsbDeviceConnection? = null

    fun open(connection: UsbDeviceConnection?) {
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            throw IOException("Could not claim the USB interface")
        }
        this.connection = connection
    }

    /** Sends CDC SET_LINE_CODING: baud rate, stop bits, parity and data bits. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            (if (stopBits == 2) 2 else 0).toByte(), parity.toByte(), dataBits.toByte()
        )
        if (requireConnection().controlTransfer(0x21, 0x20, 0, usbInterface.id, coding, coding.size, 5000) < 0) {
            throw IOException("Setting the line coding failed")
        }
    }

    fun write(data: ByteArray, timeout: Int) {
        var offset = 0
        while (offset < data.size) {
            val chunk = data.copyOfRange(offset, data.size)
            val sent = requireConnection().bulkTransfer(output, chunk, chunk.size, timeout)
            if (sent <= 0) throw IOException("USB write failed after $offset of ${data.size} bytes")
            offset += sent
        }
    }

    /** The number of bytes read, 0 when nothing came within the timeout. */
    fun read(buffer: ByteArray, timeout: Int): Int =
        requireConnection().bulkTransfer(input, buffer, buffer.size, timeout).coerceAtLeast(0)

    fun close() {
        connection?.releaseInterface(usbInterface)
        connection = null
    }

    private fun requireConnection() = connection ?: throw IOException("Port is not open")

    companion object {
        const val PARITY_NONE = 0
    }
}
