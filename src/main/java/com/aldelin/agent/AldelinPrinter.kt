/*
 * Drives a fiscal printer over a USB serial link by sending XML-style command elements, each
 * wrapped in a packet envelope that can carry a CRC32 of the element. The class keeps one open
 * port and connection as shared state, and connect must succeed first: sendCommand writes through
 * port?.write, so with no port a command sends nothing. A sale runs receiptBegin or invoiceBegin,
 * then addItem, addDiscount and addPayment calls, then a close or cancel. Only enq reads a reply
 * from the printer; every other command is sent without waiting for an answer.
 */
package com.aldelin.agent

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.nio.charset.Charset
import java.util.zip.CRC32
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * The timeout is passed as milliseconds to every port write and read, and the encoding sets the
 * bytes used both for the CRC and for the data sent.
 */
class AldelinPrinter(
    private val usbManager: UsbManager,
    private val device: UsbDevice? = null,
    private val timeout: Int = 10000,
    private val encoding: String = "cp1250",
    private val crc: Boolean = true
) {

    private var connection: UsbDeviceConnection? = null
    private var port: UsbSerialPort? = null
    /**
     * Resolved once at construction, so an unknown encoding name makes the constructor throw.
     */
    private val charset: Charset = Charset.forName(encoding)

    /**
     * Returns true only if probing, opening and setting up the port to 9600 baud, 8 data bits, 1
     * stop bit and no parity all finish within 5 seconds. A timeout raises
     * TimeoutCancellationException, which the catch below handles like any other failure.
     */
    suspend fun connect(): Boolean {
        return try {
            if (device == null) {
                Timber.e("No USB device provided")
                return false
            }

            withTimeout(5000) {
                val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
                if (driver == null) {
                    Timber.e("No USB driver found for device")
                    return@withTimeout false
                }

                connection = usbManager.openDevice(device)
                if (connection == null) {
                    Timber.e("Failed to open USB device connection")
                    return@withTimeout false
                }

                if (driver.ports.isEmpty()) {
                    Timber.e("No ports available on USB device")
                    return@withTimeout false
                }

                // Only the first port of the driver is used.
                port = driver.ports[0]
                port?.apply {
                    open(connection)
                    setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE)
                }

                Timber.i("Printer connected successfully")
                true
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to connect to printer: ${e.message}")
            // Clears the port and connection so later commands find no port.
            disconnect()
            false
        }
    }

    /**
     * Closes the port before the connection it was opened on. Errors are logged and not passed to
     * the caller.
     */
    fun disconnect() = try {
        port?.close()
        connection?.close()
        port = null
        connection = null
        Timber.i("Printer disconnected")
    } catch (e: Exception) {
        Timber.e(e, "Error disconnecting printer")
    }

    private fun calculateCrc32(data: ByteArray): String {
        val crc32 = CRC32()
        crc32.update(data)
        // Hex digits are upper case and have no zero padding, so a CRC of 0x0A1B2C3D becomes
        // "A1B2C3D", seven characters.
        return java.lang.Long.toString(crc32.value, 16).uppercase()
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time, e.g. a<b&c becomes a&lt;b&amp;c.
     */
    private fun xml(value: String): String =
        value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The CRC covers only the self-closing inner element in the configured charset, not the
     * envelope. For example, "enq" is wrapped as <enq/> and that text is hashed before it is put
     * inside the packet element.
     */
    private fun createXmlPacket(command: String): String {
        val xmlCommand = "<$command/>"
        return if (crc) {
            val bytes = xmlCommand.toByteArray(charset)
            val crcValue = calculateCrc32(bytes)
            "<packet crc=\"$crcValue\">$xmlCommand</packet>"
        } else {
            "<packet>$xmlCommand</packet>"
        }
    }

    /**
     * Returns null unless a reply was asked for and at least one byte arrived. Any exception is
     * logged with the command and then thrown again to the caller.
     */
    private suspend fun sendCommand(command: String, readReply: Boolean = false): String? = try {
        val packet = createXmlPacket(command)
        val data = packet.toByteArray(charset)

        Timber.d("Sending command: $packet")
        port?.write(data, timeout)

        if (readReply) {
            // Waits 100 ms before one single read of at most 1024 bytes. Any reply longer than
            // that is cut at the buffer size.
            delay(100)
            val buffer = ByteArray(1024)
            // A missing port counts as zero bytes read, so the result is null.
            val bytesRead = port?.read(buffer, timeout) ?: 0
            if (bytesRead > 0) {
                val response = String(buffer, 0, bytesRead, charset)
                Timber.d("Received reply: $response")
                response
            } else {
                Timber.w("No reply received from printer")
                null
            }
        } else {
            null
        }
    } catch (e: Exception) {
        Timber.e(e, "Error sending command: $command")
        throw e
    }

    suspend fun enq(): Map<String, String> {
        // No reply gives an empty map, which callers read as having no "intransaction" value.
        val response = sendCommand("enq", readReply = true) ?: return emptyMap()

        val attributes = mutableMapOf<String, String>()
        try {
            // Captures key="value" pairs, and the closing quote is optional so a value cut off at
            // the end of the buffer is still captured. For example, intransaction="yes"
            // fiscal="no" gives {intransaction=yes, fiscal=no}. If a key appears twice, the later
            // value wins.
            val regex = Regex("(\\w+)=\"([^\"]*)\"?")

            regex.findAll(response).forEach { match ->
                val key = match.groupValues[1]
                val value = match.groupValues[2]
                attributes[key] = value
            }
        } catch (e: Exception) {
            Timber.e(e, "Error parsing ENQ response")
        }

        return attributes
    }

    suspend fun invoiceBegin(
        invoiceType: String = "invoice",
        number: String,
        nip: String,
        description: String = "original",
        customer: List<String>,
        customerNameOptions: String = "all",
        sellerNameOptions: String = "all",
        options: List<Int> = listOf(1),
        paymentName: String = "Gotówka",
        margins: String = "no",
        signArea: String = "yes"
    ) {
        val command = "invoice action=\"begin\" invoice_type=\"$invoiceType\" number=\"${xml(number)}\" " +
                "nip=\"${xml(nip)}\" description=\"$description\" " +
                "customernameoptions=\"$customerNameOptions\" " +
                "sellernameoptions=\"$sellerNameOptions\" " +
                "paymentname=\"${xml(paymentName)}\" margins=\"$margins\" signarea=\"$signArea\""

        sendCommand(command)
        // Pauses two seconds after sending the begin command before returning.
        delay(2000)
    }

    suspend fun invoiceCancel() {
        sendCommand("invoice action=\"cancel\"")
    }

    suspend fun invoiceClose(
        total: String,
        systemNo: String,
        checkout: String,
        cashier: String,
        buyer: String
    ) {
        val command = "invoice action=\"close\" total=\"$total\" systemno=\"${xml(systemNo)}\" " +
                "checkout=\"$checkout\" cashier=\"${xml(cashier)}\" buyer=\"${xml(buyer)}\""
        
        Timber.i("Closing invoice with total: $total")
        sendCommand(command)
    }

    suspend fun addItem(
        name: String,
        quantity: Double,
        quantityUnit: String,
        ptu: String,
        price: Double,
        plu: String = "",
        action: String = "sale",
        recipe: String = "",
        charge: String = "",
        description: String = ""
    ) {
        // Quantity and price are written with Double.toString, so 2 becomes "2.0" and 12.5 becomes
        // "12.5". The text fields are escaped with xml().
        val command = "item name=\"${xml(name)}\" quantity=\"$quantity\" quantityunit=\"${xml(quantityUnit)}\" " +
                "ptu=\"${xml(ptu)}\" price=\"$price\" plu=\"${xml(plu)}\" action=\"$action\" " +
                "recipe=\"${xml(recipe)}\" charge=\"${xml(charge)}\" description=\"${xml(description)}\""
        
        Timber.i("Adding item: $name")
        sendCommand(command)
    }

    suspend fun addDiscount(value: String, name: String, descId: String) {
        val command = "discount value=\"${xml(value)}\" name=\"${xml(name)}\" descid=\"$descId\" action=\"discount\""
        Timber.i("Adding discount: $value")
        sendCommand(command)
    }

    suspend fun receiptBegin(mode: String = "online", pharmaceutical: String = "no") {
        val command = "receipt action=\"begin\" mode=\"$mode\" pharmaceutical=\"$pharmaceutical\""
        sendCommand(command)
    }

    suspend fun receiptCancel() {
        sendCommand("receipt action=\"cancel\"")
    }

    suspend fun receiptClose(
        total: String,
        systemNo: String,
        checkout: String,
        cashier: String,
        charge: String? = null,
        nip: String? = null
    ) {
        var command = "receipt action=\"close\" total=\"$total\" systemno=\"${xml(systemNo)}\" " +
                "checkout=\"$checkout\" cashier=\"${xml(cashier)}\""
        
        // The optional charge and nip attributes are added only when they are not null.
        charge?.let { command += " charge=\"$it\"" }
        nip?.let { command += " nip=\"${xml(it)}\"" }
        
        sendCommand(command)
    }

    suspend fun addPayment(
        type: String,
        value: String,
        rate: String = "1",
        mode: String = "payment",
        name: String = ""
    ) {
        val command = "payment action=\"add\" type=\"$type\" value=\"$value\" " +
                "rate=\"$rate\" mode=\"$mode\" name=\"$name\""
        
        Timber.i("Adding payment: type=$type, value=$value")
        sendCommand(command)
    }

    private fun toTwoDecimal(value: Double): String = "%.2f".format(value)

    /**
     * Returns true when the printer reports no open transaction, when it gives no status at all,
     * or when the first status query throws.
     */
    suspend fun resetPrinterState(): Boolean {
        try {
            Timber.i("Checking printer status")
            val status = enq()
            Timber.i("Printer status: $status")
            
            // If there's an active transaction, try to cancel it
            if (status["intransaction"] == "yes") {
                Timber.i("Found active transaction, attempting to cancel...")
                try {
                    // A receipt cancel is sent whatever kind of transaction is open, followed by a
                    // one-second pause before the status is checked again.
                    receiptCancel()
                    delay(1000)
                    
                    // Check status again
                    val newStatus = enq()
                    Timber.i("Status after cancel: $newStatus")
                    return newStatus["intransaction"] != "yes"
                } catch (e: Exception) {
                    Timber.w(e, "Warning: Failed to cancel transaction")
                }
            }
            
            // Reached when there was no transaction, which gives true, or when the cancel attempt
            // threw, which gives false because the old status still says yes.
            return status["intransaction"] != "yes"
        } catch (e: Exception) {
            Timber.w(e, "Warning: Could not check printer status")
            return true
        }
    }
}
