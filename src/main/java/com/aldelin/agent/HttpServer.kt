/*
 * Runs an HTTP endpoint that turns JSON POST bodies into invoice or receipt jobs on a printer
 * attached over USB. serve dispatches by method, handlePostRequest by URI, and each print handler
 * parses JSON with Gson, runs the print on an IO coroutine under a shared Mutex, and blocks the
 * request thread until the job ends. Each job builds a fresh printer object from the currently
 * selected device, connects, resets state, sends the document commands and disconnects in a
 * finally block. Failures become JSON PrintResponse bodies with a 400 or 500 status, and an open
 * printer transaction is cancelled before the error is rethrown.
 */
package com.aldelin.agent

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import fi.iki.elonen.NanoHTTPD
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Embedded HTTP server that accepts invoice and receipt print requests
 */
class HttpServer(
    private val usbManager: UsbManager,
    private var selectedDevice: UsbDevice? = null,
    port: Int = 5000
) : NanoHTTPD(port) {

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed print from cancelling the whole scope, so later requests can
     * still launch jobs; Dispatchers.IO suits the blocking USB I/O and the delays.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * NanoHTTPD serves each connection on its own thread, so two requests can arrive together;
     * this mutex makes print jobs run one after another instead of interleaving commands on the
     * same device.
     */
    private val printerLock = Mutex()

    override fun serve(session: IHTTPSession): Response {
        // An OPTIONS preflight gets an empty 200, POST goes to routing, and every other method,
        // GET included, gets 405.
        val response = when (session.method) {
            Method.OPTIONS -> handleCors()
            Method.POST -> handlePostRequest(session)
            else -> newFixedLengthResponse(
                Response.Status.METHOD_NOT_ALLOWED,
                MIME_PLAINTEXT,
                "Method not allowed"
            )
        }
        
        // Add CORS headers to all responses
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
        
        return response
    }

    private fun handleCors(): Response {
        // An empty 200 body is enough for a browser preflight; the allow headers that let it pass
        // are attached afterwards in serve.
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "")
    }

    private fun handlePostRequest(session: IHTTPSession): Response {
        return try {
            // parseBody fills this map; for a body that is not form-encoded, NanoHTTPD stores the
            // raw text under the key postData, which is read next.
            val postData = HashMap<String, String>() // Initialize as empty HashMap
            session.parseBody(postData)
            // A missing body falls back to an empty string, which is handed to Gson as is.
            val postDataRaw = postData["postData"] ?: ""
            
            // Only these two paths are routed; any other POST URI gets a 404 before any JSON is
            // parsed.
            when (session.uri) {
                "/print-invoice" -> handlePrintInvoice(postDataRaw)
                "/print-receipt" -> handlePrintReceipt(postDataRaw)
                else -> newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAINTEXT,
                    "Endpoint not found"
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error handling POST request")
            // Anything thrown while reading the body, or not caught inside a handler, becomes a
            // 500 JSON error carrying the exception message.
            createErrorResponse("Internal server error: ${e.message}")
        }
    }

    private fun handlePrintInvoice(postData: String): Response {
        return try {
            // Malformed JSON throws JsonSyntaxException here and is answered with 400 by the catch
            // below, before any printer work starts.
            val request = gson.fromJson(postData, InvoiceRequest::class.java)
            
            // Validate request data
            val validationError = validateInvoiceRequest(request)
            if (validationError != null) {
                return createErrorResponse(validationError, Response.Status.BAD_REQUEST)
            }
            
            // Run printing in background, one print at a time
            val result = scope.async {
                // The job waits for the mutex inside the coroutine, so a second request queues
                // here while its HTTP thread waits in runBlocking below.
                printerLock.withLock { printInvoice(request) }
            }
            
            // Block until printing finishes
            runBlocking {
                try {
                    // await rethrows whatever printInvoice threw, such as a connect or reset
                    // failure, so it turns into a 500 Printer error response here rather than
                    // reaching the outer catch.
                    result.await()
                    createSuccessResponse("Invoice printed successfully")
                } catch (e: Exception) {
                    Timber.e(e, "Error printing invoice")
                    createErrorResponse("Printer error: ${e.message}")
                }
            }
            
        } catch (e: JsonSyntaxException) {
            Timber.e(e, "Invalid JSON in print invoice request")
            createErrorResponse("Invalid JSON format", Response.Status.BAD_REQUEST)
        } catch (e: Exception) {
            Timber.e(e, "Error in print invoice handler")
            createErrorResponse("Internal error: ${e.message}")
        }
    }

    private fun handlePrintReceipt(postData: String): Response {
        return try {
            val request = gson.fromJson(postData, ReceiptRequest::class.java)
            
            // Run printing in background, one print at a time
            val result = scope.async {
                printerLock.withLock { printReceipt(request) }
            }
            
            // Synchronous execution
            runBlocking {
                try {
                    result.await()
                    createSuccessResponse("Receipt printed successfully")
                } catch (e: Exception) {
                    Timber.e(e, "Error printing receipt")
                    createErrorResponse("Printer error: ${e.message}")
                }
            }
            
        } catch (e: JsonSyntaxException) {
            Timber.e(e, "Invalid JSON in print receipt request")
            createErrorResponse("Invalid JSON format", Response.Status.BAD_REQUEST)
        } catch (e: Exception) {
            Timber.e(e, "Error in print receipt handler")
            createErrorResponse("Internal error: ${e.message}")
        }
    }

    /**
     * Checks run in a fixed order, and the first failure is returned as the 400 message; null
     * means the request may print. The size check on customerData comes first, so the three index
     * reads after it cannot go out of range.
     */
    private fun validateInvoiceRequest(request: InvoiceRequest): String? {
        if (request.customerData.size != 3) {
            return "customer_data should have 3 values: name, address, nip"
        }
        if (request.customerData[0].isBlank()) {
            return "Customer name is required"
        }
        if (request.customerData[1].isBlank()) {
            return "Customer address is required"
        }
        if (request.customerData[2].isBlank()) {
            return "Customer nip is required"
        }
        if (request.systemNumber.isBlank()) {
            return "system_number should be a non-empty string"
        }
        if (request.cashier.isBlank()) {
            return "cashier should be a non-empty string"
        }
        if (request.nip.isBlank()) {
            return "nip should be a non-empty string"
        }
        return null
    }

    /**
     * Sends one invoice as a fixed sequence: connect, reset, begin, items, optional delivery line,
     * optional discount, close, then status polling. The 2000 ms pauses separate the command
     * groups. Any exception triggers a status query and an invoiceCancel if a transaction is still
     * open, and is then rethrown for the caller to report; disconnect runs on every path.
     */
    private suspend fun printInvoice(request: InvoiceRequest) {
        val printer = createPrinter()
        
        try {
            if (!printer.connect()) {
                throw Exception("Could not connect to printer")
            }
            
            delay(2000) // Let the printer settle
            
            // Printer state reset
            if (!printer.resetPrinterState()) {
                throw Exception("Could not reset printer state")
            }
            
            // A null paymentName from the request falls back to this default text.
            val paymentName = request.paymentName ?: "Gotówka"
            
            printer.invoiceBegin(
                invoiceType = "invoice",
                number = request.systemNumber,
                nip = request.nip,
                description = "original",
                customer = request.customerData,
                customerNameOptions = "all",
                sellerNameOptions = "all",
                options = listOf(1),
                paymentName = paymentName,
                margins = "no",
                signArea = "yes"
            )
            
            delay(2000)
            
            // Add items
            for (item in request.items) {
                Timber.i("Adding item: ${item.name}")
                printer.addItem(item.name, item.quantity, item.unit, item.ptu, item.price)
            }
            
            // Add delivery if exists
            if (request.delivery > 0) {
                // Add delivery as a separate item with "A" PTU
                printer.addItem(" Dostawa", 1.0, "szt", "A", request.delivery)
            }
            
            delay(2000)
            
            // Add discount if exists
            request.discount?.takeIf { it.isNotBlank() }?.let { discount ->
                printer.addDiscount(discount, " ", "1")
            }
            
            // Close invoice with total
            val totalFormatted = "%.2f".format(Locale.ROOT, request.total)
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so a
            // total of 12.5 is sent as "12.50"; the first customer entry, the name, is passed
            // along with the cashier.
            printer.invoiceClose(totalFormatted, request.systemNumber, "1",
                request.cashier, request.customerData[0])
            
            // Wait while the printer still reports an open transaction
            var retryCount = 0
            val maxRetries = 5
            
            try {
                var status = printer.enq()
                // Polls for at most five waits of 2000 ms. Trace: if every enq answers yes,
                // retryCount goes 1 to 4 with a fresh enq after each wait, and on the fifth wait
                // the break fires before querying again, so enq runs five times and the loop gives
                // up after about 10 s without raising an error.
                while (status["intransaction"] == "yes" && retryCount < maxRetries) {
                    retryCount++
                    delay(2000)
                    if (retryCount >= maxRetries) break
                    status = printer.enq()
                }
            } catch (e: Exception) {
                // A failed status query is only logged; the invoice has already been closed, so
                // the job still ends as a success.
                Timber.w(e, "Error checking printer status")
                // Continue despite status check error
            }
            
            Timber.i("Invoice printed successfully")
            
        } catch (e: Exception) {
            Timber.e(e, "Error during invoice printing")
            
            // Cancel any open transaction
            try {
                val status = printer.enq()
                Timber.i("Printer status after error: $status")
                
                if (status["intransaction"] == "yes") {
                    // A cancel is sent only when the status reports an open transaction; a failing
                    // enq here is logged and does not replace the original error.
                    printer.invoiceCancel()
                    Timber.i("Transaction cancelled")
                }
            } catch (cancelError: Exception) {
                Timber.e(cancelError, "Could not cancel transaction")
            }
            
            // The original exception, not any cancel error, is rethrown, so the HTTP response
            // reports the real cause.
            throw e
            
        } finally {
            printer.disconnect()
        }
    }

    /**
     * Follows the invoice sequence with shorter settling: one 1000 ms pause after connect, no
     * pauses between commands and no status polling after close. The request is not validated
     * before it reaches here, and on error receiptCancel takes the place of invoiceCancel.
     */
    private suspend fun printReceipt(request: ReceiptRequest) {
        val printer = createPrinter()
        
        try {
            if (!printer.connect()) {
                throw Exception("Could not connect to printer")
            }
            
            delay(1000)
            
            // Printer state reset for receipts too
            if (!printer.resetPrinterState()) {
                throw Exception("Could not reset printer state")
            }
            
            // Open receipt
            printer.receiptBegin()
            
            // Add items
            for (item in request.items) {
                Timber.i("Adding item: ${item.name}")
                printer.addItem(item.name, item.quantity, item.unit, item.ptu, item.price)
            }
            
            // Add delivery if exists
            if (request.delivery > 0) {
                printer.addItem(" Dostawa", 1.0, "szt", "A", request.delivery)
            }
            
            // Add discount if exists
            request.discount?.takeIf { it.isNotBlank() }?.let { discount ->
                printer.addDiscount(discount, " ", "1")
            }
            
            // Total is taken from the request as is
            val totalFormatted = "%.2f".format(Locale.ROOT, request.total)
            Timber.i("Total after discount: $totalFormatted")  // Debug logging
            
            // Payment name is not used; payment is always recorded as card, for the total
            printer.addPayment("card", totalFormatted, "1", "payment")
            
            // Close receipt; customer data is left at its default
            printer.receiptClose(
                totalFormatted,
                request.systemNumber, 
                "10", 
                request.cashier, 
                nip = request.nip
            )
            
            Timber.i("Receipt printed successfully")
            
        } catch (e: Exception) {
            Timber.e(e, "Error during receipt printing")
            
            // Cleanup for receipts too
            try {
                val status = printer.enq()
                Timber.i("Printer status: $status")
                
                if (status["intransaction"] == "yes") {
                    printer.receiptCancel()
                    Timber.i("Transaction cancelled")
                }
            } catch (cancelError: Exception) {
                Timber.e(cancelError, "Could not cancel transaction")
            }
            
            throw e
            
        } finally {
            printer.disconnect()
        }
    }

    /**
     * Builds a new printer object per job from the current selectedDevice, with a 10000 timeout,
     * cp1250 text encoding and CRC off, so a device change applies from the next job on.
     */
    private fun createPrinter(): AldelinPrinter {
        return AldelinPrinter(
            usbManager = usbManager,
            device = selectedDevice,
            timeout = 10000,
            encoding = "cp1250",
            crc = false
        )
    }

    private fun createSuccessResponse(message: String): Response {
        // The message goes in the message field and errors go in the error field, so a client can
        // tell the outcome by which field is filled.
        val response = PrintResponse(message = message)
        val json = gson.toJson(response)
        return newFixedLengthResponse(Response.Status.OK, "application/json", json)
    }

    /**
     * The status defaults to 500; validation and JSON errors pass 400 explicitly.
     */
    private fun createErrorResponse(error: String, status: Response.Status = Response.Status.INTERNAL_ERROR): Response {
        val response = PrintResponse(error = error)
        val json = gson.toJson(response)
        return newFixedLengthResponse(status, "application/json", json)
    }

    fun updateSelectedDevice(device: UsbDevice?) {
        // Only jobs created after this call use the new device; a job already running keeps the
        // printer object it built.
        selectedDevice = device
    }

    override fun stop() {
        super.stop()
        // The scope is cancelled after the listener stops, which cancels queued or running print
        // jobs at their next suspension point; a request still waiting in runBlocking then
        // receives the cancellation through await and answers with a Printer error.
        scope.cancel()
    }
}
