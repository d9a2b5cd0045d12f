/*
 * Stand-in for the fiscal printer, a device that can't be had here: a Robolectric shadow of
 * UsbDeviceConnection. It keeps every packet written to the out endpoint (decoded as cp1250) and
 * answers an <enq/> packet on the in endpoint with intransaction="yes" while a receipt or invoice
 * it was sent is begun and not yet closed or cancelled, else "no".
 */
package com.aldelin.agent.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.nio.charset.Charset
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowPrinterConnection {

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
    ) = length

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        synchronized(Printer) {
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                Printer.receive(String(buffer, 0, length, CP1250))
                length
            } else {
                val reply = Printer.replies.removeFirstOrNull() ?: return -1
                val size = minOf(reply.size, length)
                reply.copyInto(buffer, 0, 0, size)
                size
            }
        }

    /** What the printer has been sent, and its one piece of state. */
    object Printer {
        val packets: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        internal val replies = ArrayDeque<ByteArray>()
        internal val pending = StringBuilder()
        /** A test may set it to leave a transaction open, as a printer left mid-receipt has it. */
        @Volatile
        var inTransaction = false

        internal fun receive(text: String) {
            pending.append(text)
            while (true) {
                val end = pending.indexOf("</packet>")
                if (end < 0) return
                val packet = pending.substring(pending.indexOf("<packet"), end + "</packet>".length)
                pending.delete(0, end + "</packet>".length)
                packets.add(packet)
                handle(packet)
            }
        }

        private fun handle(packet: String) {
            when {
                packet.contains("<enq/>") -> {
                    val flag = if (inTransaction) "yes" else "no"
                    replies.add("<packet><enq intransaction=\"$flag\"/></packet>".toByteArray(CP1250))
                }
                Regex("<(receipt|invoice) action=\"begin\"").containsMatchIn(packet) -> inTransaction = true
                Regex("<(receipt|invoice) action=\"(close|cancel)\"").containsMatchIn(packet) -> inTransaction = false
            }
        }
    }

    companion object {
        private val CP1250 = Charset.forName("cp1250")

        /** Forgets what the printer was sent and closes its transaction; Phone calls it. */
        fun reset() = synchronized(Printer) {
            Printer.packets.clear()
            Printer.replies.clear()
            Printer.pending.clear()
            Printer.inTransaction = false
        }
    }
}
