package com.aldelin.agent

import android.app.NotificationManager
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldelin.agent.stubs.Phone
import com.aldelin.agent.stubs.ShadowPrinterConnection
import com.aldelin.agent.stubs.ShadowPrinterConnection.Printer
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.zip.CRC32
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Routes every UsbDeviceConnection transfer to ShadowPrinterConnection, which records packets and
 * answers enquiries.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterConnection::class])
class AgentTest {
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        // Phone's init resets the recorded printer state and registers the service's binder, so no
        // packets or transaction flag leak from one test to the next.
        phone = Phone()
    }

    @After
    fun tearDown() {
        // Runs the service's onDestroy before the next test builds its own Phone and service.
        phone.destroy()
    }

    @Test
    fun tappingThePrinterRowSelectsItForTheService() {
        val device = phone.attachPrinter()
        val activity = openActivity()
        val row = row(activity)
        assertEquals("Fiscal Printer", row.findViewById<TextView>(R.id.tvDeviceName).text.toString())
        // The expected text carries the vendor and product IDs that Phone.attachPrinter gives the
        // device.
        assertEquals("Vendor ID: 0x0483, Product ID: 0x5740", row.findViewById<TextView>(R.id.tvDeviceInfo).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivSelected).visibility)

        row.performClick()

        // The row is fetched again because the click rebinds the list.
        assertEquals(View.VISIBLE, row(activity).findViewById<View>(R.id.ivSelected).visibility)
        // The selection reaches the service through the binder that Phone registered for
        // bindService.
        assertEquals(device, phone.service.getSelectedDevice())
    }

    @Test
    fun startBringsUpTheServerAndTestsThePrinter() {
        phone.attachPrinter()
        val activity = openActivity()
        row(activity).performClick()
        activity.findViewById<Button>(R.id.btnStart).performClick()

        assertTrue(phone.runUntil { phone.notificationText() == "Service running - Printer OK" })
        assertTrue(phone.service.isRunning())
        assertEquals(200, http("OPTIONS", "/print-receipt").statusCode())
    }

    @Test
    fun stopFreesThePortAndEndsTheService() {
        // No printer is attached, so only the HTTP side comes up.
        val activity = openActivity()
        activity.findViewById<Button>(R.id.btnStart).performClick()
        assertTrue(phone.runUntil { phone.service.isRunning() })
        val notification = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent opens MainActivity, and its first action stops the
        // service.
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(phone.app).nextStartedActivity.component!!.className)

        notification.actions[0].actionIntent.send()
        // isStoppedBySelf shows the service called stopSelf, and the null text shows its
        // notification was removed.
        assertTrue(phone.runUntil { shadowOf(phone.service).isStoppedBySelf && phone.notificationText() == null })
        // Binding port 5000 succeeds only if the agent released it; the socket is closed at once
        // so the next Start can bind again.
        ServerSocket(5000).close()

        activity.findViewById<Button>(R.id.btnStart).performClick()
        assertTrue(phone.runUntil { phone.notificationText() == "Service running - HTTP server active" })
        // A second Start while running: the test waits for any "HTTP" text and then requires
        // exactly "HTTP server active", so a repeated start must leave that state.
        activity.findViewById<Button>(R.id.btnStart).performClick()
        assertTrue(phone.runUntil { phone.notificationText()?.startsWith("Service running - HTTP") == true })
        assertEquals("Service running - HTTP server active", phone.notificationText())
        // The Stop button has to end the service and free the port just as the notification action
        // did.
        activity.findViewById<Button>(R.id.btnStop).performClick()
        assertTrue(phone.runUntil { !phone.service.isRunning() && phone.notificationText() == null })
        ServerSocket(5000).close()
    }

    @Test
    fun choosingThePrinterWhileRunningReachesTheServer() {
        phone.attachPrinter()
        // The printer is attached but not selected, so a print fails with 500 and the connect
        // error.
        startAgent(null)
        val failed = post("/print-receipt", RECEIPT)
        assertEquals(500, failed.statusCode())
        assertEquals("{\"error\":\"Printer error: Could not connect to printer\"}", failed.body())

        // Selecting while the agent runs reaches the service directly, updates the notification,
        // and lets the next print succeed.
        row(openActivity()).performClick()
        assertEquals("Printer selected", phone.notificationText())
        assertEquals(200, post("/print-receipt", RECEIPT).statusCode())
        assertTrue(Printer.packets.any { it.contains("<receipt action=\"close\"") })

        // A new activity picks up the selection and "Agent running" from the service through
        // onServiceConnected.
        val reopened = openActivity()
        assertEquals(View.VISIBLE, row(reopened).findViewById<View>(R.id.ivSelected).visibility)
        assertEquals("Agent running", reopened.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    // In a locale with a decimal comma, with a second receipt posted at the same time
    @Test
    @Config(qualifiers = "pl")
    fun receiptReachesThePrinterPartByPart() {
        startAgent(phone.attachPrinter())
        // A second receipt is posted at the same time.
        val other = CompletableFuture.supplyAsync { post("/print-receipt", RECEIPT) }
        val response = post("/print-receipt", RECEIPT)
        assertEquals(200, response.statusCode())
        assertEquals("{\"message\":\"Receipt printed successfully\"}", response.body())
        assertEquals(200, other.get().statusCode())
        // Expected prefixes for one receipt. Quotes and & in names are XML-escaped, delivery
        // becomes an item named " Dostawa" with its price, the discount string passes unchanged,
        // and a card payment equals the total with two decimals.
        val receipt = arrayOf(
            "<enq/>",
            "<receipt action=\"begin\"",
            "<item name=\"Kawa\" quantity=\"2.0\" quantityunit=\"szt\" ptu=\"A\" price=\"12.5\"",
            "<item name=\"Ciastko &quot;Duo&quot; &amp; co\" quantity=\"1.0\" quantityunit=\"szt\" ptu=\"B\" price=\"8.0\"",
            "<item name=\" Dostawa\" quantity=\"1.0\" quantityunit=\"szt\" ptu=\"A\" price=\"5.5\"",
            "<discount value=\"10%\"",
            "<payment action=\"add\" type=\"card\" value=\"38.00\"",
            "<receipt action=\"close\" total=\"38.00\" systemno=\"7/2026/PAR\" checkout=\"10\" cashier=\"Anna\"/>"
        )
        // Sixteen packets in this exact order show the two receipts were printed one after the
        // other, not interleaved.
        assertPackets(*receipt, *receipt)
    }

    // In a locale with a decimal comma
    @Test
    @Config(qualifiers = "pl")
    fun invoiceReachesThePrinterPartByPart() {
        startAgent(phone.attachPrinter())
        val response = post("/print-invoice", invoice())
        assertEquals(200, response.statusCode())
        assertEquals("{\"message\":\"Invoice printed successfully\"}", response.body())
        // An invoice ends with an extra <enq/> after close. The buyer is the first customer_data
        // value, and the payment name needs cp1250 to arrive intact.
        assertPackets(
            "<enq/>",
            "<invoice action=\"begin\" invoice_type=\"invoice\" number=\"3/2026/FV\" nip=\"5260001246\" " +
                "description=\"original\" customernameoptions=\"all\" sellernameoptions=\"all\" paymentname=\"Gotówka\"",
            "<item name=\"Kawa\" quantity=\"2.0\"",
            "<item name=\" Dostawa\"",
            "<discount value=\"5.00\"",
            "<invoice action=\"close\" total=\"25.00\" systemno=\"3/2026/FV\" checkout=\"1\" cashier=\"Anna\" buyer=\"Firma\"",
            "<enq/>"
        )
    }

    @Test
    fun httpSurfaceAnswersEachMethodAndPath() {
        startAgent(null)
        val options = http("OPTIONS", "/print-receipt")
        assertEquals(200, options.statusCode())
        // The OPTIONS preflight allows any origin, and other methods, paths and non-JSON bodies
        // get 405, 404 and 400.
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").get())
        assertEquals(405, http("GET", "/print-receipt").statusCode())
        assertEquals(404, post("/print-nothing", RECEIPT).statusCode())
        val broken = post("/print-receipt", "not json")
        assertEquals(400, broken.statusCode())
        assertEquals("{\"error\":\"Invalid JSON format\"}", broken.body())
    }

    @Test
    fun invalidInvoicesAreRefusedWithTheirMessage() {
        startAgent(phone.attachPrinter())
        // Each map key breaks one rule of an otherwise valid invoice. A blank string such as " "
        // counts as missing.
        mapOf(
            invoice(customer = "\"Firma\", \"ul. Prosta 1\"") to "customer_data should have 3 values: name, address, nip",
            invoice(customer = "\"Firma\", \" \", \"5260001246\"") to "Customer address is required",
            invoice(systemNumber = " ") to "system_number should be a non-empty string",
            invoice(cashier = "") to "cashier should be a non-empty string",
            invoice(nip = "") to "nip should be a non-empty string"
        ).forEach { (json, message) ->
            val response = post("/print-invoice", json)
            assertEquals(400, response.statusCode())
            assertEquals("{\"error\":\"$message\"}", response.body())
        }
        // No packet was sent, so validation finishes before the printer is contacted.
        assertEquals(emptyList<String>(), Printer.packets)
    }

    @Test
    fun receiptWithoutSystemNumberAndCashierUsesTheDefaults() {
        startAgent(phone.attachPrinter())
        val json = """{"items": [{"name": "Kawa", "quantity": 1, "unit": "szt", "ptu": "A", "price": 9.5}], "total": 9.5}"""
        assertEquals(200, post("/print-receipt", json).statusCode())
        // Without system_number and cashier a receipt uses these defaults; checkout is 10 for
        // receipts here and 1 for the invoice above.
        assertTrue(Printer.packets.last().contains("systemno=\"1/2024/PAR\" checkout=\"10\" cashier=\"Default Cashier\""))
    }

    @Test
    fun openTransactionIsCancelledBeforeTheReceiptBeginsAndAfterItFails() {
        startAgent(phone.attachPrinter())
        // The first <enq/> reply says intransaction="yes", so the agent cancels, asks again and
        // only then begins.
        Printer.inTransaction = true
        assertEquals(200, post("/print-receipt", RECEIPT).statusCode())
        assertEquals(listOf("<enq/>", "<receipt action=\"cancel\"/>", "<enq/>", "<receipt action=\"begin\" mode=\"online\" pharmaceutical=\"no\"/>"),
            commands().take(4))

        // A null item fails after begin; the agent then asks for status and cancels the
        // transaction the printer still holds.
        val failed = post("/print-receipt", """{"items": [null], "total": 9.5}""")
        assertEquals(500, failed.statusCode())
        assertTrue(failed.body(), failed.body().startsWith("{\"error\":\"Printer error: "))
        assertEquals(listOf("<receipt action=\"begin\" mode=\"online\" pharmaceutical=\"no\"/>", "<enq/>", "<receipt action=\"cancel\"/>"),
            commands().takeLast(3))
    }

    @Test
    fun printerWrapsCommandsInCrcPacketsAndParsesTheEnqReply() = runBlocking {
        val printer = AldelinPrinter(phone.usbManager, phone.attachPrinter())
        assertTrue(printer.connect())
        Printer.inTransaction = true
        val status = printer.enq()
        printer.disconnect()
        // The crc attribute is the CRC32 of the command's bytes in uppercase hex without padding,
        // and the wrapper holds the command unchanged.
        val crc = CRC32().apply { update("<enq/>".toByteArray()) }.value
        assertEquals(listOf("<packet crc=\"${"%X".format(crc)}\"><enq/></packet>"), Printer.packets)
        // The reply's attributes are returned as a map.
        assertEquals(mapOf("intransaction" to "yes"), status)
    }

    private fun startAgent(device: UsbDevice?) {
        phone.app.startForegroundService(Intent(phone.app, AldelinPrinterService::class.java)
            .setAction(AldelinPrinterService.ACTION_START_SERVICE)
            .putExtra(AldelinPrinterService.EXTRA_USB_DEVICE, device))
        // The awaited text depends on whether a device was passed in the start intent.
        val ready = if (device == null) "Service running - HTTP server active" else "Service running - Printer OK"
        assertTrue(phone.runUntil { phone.notificationText() == ready })
    }

    /**
     * Strips the wrapper only when it is exactly "<packet>…</packet>", leaving the command text.
     */
    private fun commands() = Printer.packets.map { it.removePrefix("<packet>").removeSuffix("</packet>") }

    private fun assertPackets(vararg prefixes: String) {
        val commands = commands()
        // The count is checked first, so an extra or missing packet fails even when every prefix
        // matches.
        assertEquals(commands.toString(), prefixes.size, commands.size)
        prefixes.zip(commands).forEach { (prefix, command) -> assertTrue(command, command.startsWith(prefix)) }
    }

    private fun openActivity(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the looper and delivers intents for about one second, so bindService's connection
        // is delivered before the test continues.
        phone.runUntil(1) { false }
        return activity
    }

    private fun row(activity: MainActivity): View {
        val list = activity.findViewById<RecyclerView>(R.id.rvDevices)
        // Robolectric lays nothing out by itself, and without measure and layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun post(path: String, json: String) = http("POST", path, json)

    private fun http(method: String, path: String, body: String = ""): HttpResponse<String> =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:5000$path"))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").build(),
            HttpResponse.BodyHandlers.ofString()
        )

    /**
     * The defaults form a valid invoice. Arguments are pasted raw into the JSON, so customer is
     * the inside of the customer_data array.
     */
    private fun invoice(
        customer: String = "\"Firma\", \"ul. Prosta 1, Warszawa\", \"5260001246\"",
        systemNumber: String = "3/2026/FV",
        cashier: String = "Anna",
        nip: String = "5260001246"
    ) = """{"customer_data": [$customer], "items": [{"name": "Kawa", "quantity": 2, "unit": "szt", "ptu": "A",
        "price": 12.5}], "total": 25.0, "system_number": "$systemNumber", "cashier": "$cashier", "nip": "$nip",
        "delivery": 5.0, "discount": "5.00"}"""

    companion object {
        /**
         * Includes a name with quotes and &, an integer price 8, delivery 5.5 and a percent
         * discount for the escaping and formatting checks.
         */
        const val RECEIPT = """{"items": [{"name": "Kawa", "quantity": 2, "unit": "szt", "ptu": "A", "price": 12.5},
            {"name": "Ciastko \"Duo\" & co", "quantity": 1, "unit": "szt", "ptu": "B", "price": 8}], "total": 38.0,
            "system_number": "7/2026/PAR", "cashier": "Anna", "delivery": 5.5, "discount": "10%"}"""
    }
}
