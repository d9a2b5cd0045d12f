/*
 * Runs a foreground Android service that keeps a local HTTP server for a USB printer alive. A
 * start intent carries the chosen USB device and promotes the service to the foreground with an
 * ongoing notification. After a 3 second delay, it builds an HttpServer on the IO dispatcher and,
 * if a device is set, briefly connects an AldelinPrinter to report its status. selectedDevice and
 * httpServer are shared state that bound clients read and change through LocalBinder. Every status
 * change rebuilds the notification under one id, and stopping or destroying the service stops the
 * server first.
 */
package com.aldelin.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

class AldelinPrinterService : Service() {
    
    /**
     * Returned for every bind, so clients call getService to reach this instance directly.
     */
    private val binder = LocalBinder()
    /**
     * Null means no server instance exists; isRunning reports this, and a failed start resets it
     * to null.
     */
    private var httpServer: HttpServer? = null
    /**
     * Shared by server start, the printer test and bound clients; it stays null when the start
     * intent had no device extra.
     */
    private var selectedDevice: UsbDevice? = null
    private lateinit var usbManager: UsbManager
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the whole scope
     * is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    companion object {
        const val ACTION_START_SERVICE = "START_SERVICE"
        const val ACTION_STOP_SERVICE = "STOP_SERVICE"
        const val EXTRA_USB_DEVICE = "USB_DEVICE"
        
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "AldelinPrinterService"
    }
    
    inner class LocalBinder : Binder() {
        fun getService(): AldelinPrinterService = this@AldelinPrinterService
    }
    
    override fun onCreate() {
        super.onCreate()
        Timber.i("AldelinPrinterService created")
        
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        createNotificationChannel()
    }
    
    override fun onBind(intent: Intent): IBinder = binder
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_SERVICE -> {
                // The typed getParcelableExtra exists only from API 33; older versions fall back
                // to the deprecated untyped form.
                selectedDevice = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(EXTRA_USB_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(EXTRA_USB_DEVICE)
                }
                startForegroundService()
            }
            ACTION_STOP_SERVICE -> {
                stopForegroundService()
            }
        }
        // After a restart by the system the intent is null, matches neither action, and so starts
        // nothing.
        return START_STICKY
    }
    
    private fun startForegroundService() {
        try {
            val initialNotification = createNotification("Service starting...")
            startForeground(NOTIFICATION_ID, initialNotification)
            Timber.i("Foreground service started")
            
            // Update notification to show basic service is ready
            updateNotification("Service running - Basic mode")
            Timber.i("Service startup complete")
            
            // Start HTTP server in the background
            scope.launch {
                // Delay to allow system stabilization
                delay(3000L)
                
                try {
                    Timber.i("Attempting to start HTTP server...")
                    startHttpServerSafely()
                    
                } catch (e: Exception) {
                    Timber.e(e, "HTTP server failed to start")
                    updateNotification("Service running - HTTP server failed")
                    // Service continues to run without HTTP server
                }
            }
            
        } catch (e: Exception) {
            Timber.e(e, "Error in startForegroundService")
            updateNotification("Service error: ${e.message}")
        }
    }
    
    private fun stopForegroundService() {
        // stopHttpServer suspends on IO, so stopForeground and stopSelf run only after the stop
        // has finished or its error was logged.
        scope.launch {
            stopHttpServer()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            Timber.i("Aldelin Printer Service stopped")
        }
    }
    
    
    private suspend fun startHttpServerSafely() {
        withContext(Dispatchers.IO) {
            try {
                Timber.i("Creating HTTP server instance...")
                // A repeated start replaces the running server, which must free the port first.
                stopHttpServer()
                // On a second START_SERVICE, the old instance is stopped and nulled, then a new
                // one is built with the current selectedDevice.
                httpServer = HttpServer(usbManager, selectedDevice, 5000)
                
                Timber.i("Starting HTTP server...")
                httpServer?.start()
                
                Timber.i("HTTP server started successfully")
                updateNotification("Service running - HTTP server active")
                
                // Test printer connectivity if device is selected
                if (selectedDevice != null) {
                    testPrinterConnection()
                }
                
            } catch (e: Exception) {
                Timber.e(e, "Error in HTTP server startup")
                // Nulling makes isRunning false; rethrowing lets the launching coroutine log again
                // and show "HTTP server failed", replacing this text.
                httpServer = null
                updateNotification("Service running - HTTP failed: ${e.message}")
                throw e
            }
        }
    }
    
    /**
     * Uses a separate printer instance only to probe the device; the result changes the
     * notification but never the server.
     */
    private suspend fun testPrinterConnection() {
        try {
            delay(2000L) // Give server a moment to fully initialize
            
            Timber.i("Testing printer connection...")
            val printer = AldelinPrinter(usbManager, selectedDevice, 5000)
            val connected = printer.connect()
            // Runs whether or not connect succeeded, but is skipped if connect throws.
            printer.disconnect()
            
            if (connected) {
                Timber.i("Printer test successful")
                updateNotification("Service running - Printer OK")
            } else {
                Timber.w("Printer test failed")
                updateNotification("Service running - Printer issue")
            }
        } catch (e: Exception) {
            Timber.e(e, "Printer test error")
            updateNotification("Service running - Printer error")
        }
    }
    
    private suspend fun stopHttpServer() {
        withContext(Dispatchers.IO) {
            try {
                // If stop throws, the old instance stays in the field and isRunning keeps
                // returning true.
                httpServer?.stop()
                httpServer = null
                Timber.i("HTTP server stopped")
            } catch (e: Exception) {
                Timber.e(e, "Error stopping HTTP server")
            }
        }
    }
    
    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.service_notification_title),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.service_notification_text)
                setShowBadge(false)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    /**
     * Each call builds a fresh notification; the stop action routes ACTION_STOP_SERVICE back
     * through onStartCommand, and tapping the body opens MainActivity.
     */
    private fun createNotification(status: String): Notification {
        val stopIntent = Intent(this, AldelinPrinterService::class.java).apply {
            action = ACTION_STOP_SERVICE
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val mainIntent = Intent(this, MainActivity::class.java)
        val mainPendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.service_notification_title))
            .setContentText(status)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(mainPendingIntent)
            .addAction(R.drawable.ic_stop, getString(R.string.stop_service), stopPendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }
    
    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification in place; it is also
     * called from IO-dispatcher code.
     */
    private fun updateNotification(status: String) {
        val notification = createNotification(status)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    /**
     * Called by bound clients; passes the device to a running server without restarting it, and
     * overwrites the last server status with a connected or disconnected text.
     */
    fun updateSelectedDevice(device: UsbDevice?) {
        selectedDevice = device
        httpServer?.updateSelectedDevice(device)
        
        val status = if (device != null) {
            getString(R.string.printer_connected)
        } else {
            getString(R.string.printer_disconnected)
        }
        updateNotification(status)
    }
    
    fun getSelectedDevice(): UsbDevice? = selectedDevice
    
    /**
     * True from the moment the instance is assigned, even before its start() has returned.
     */
    fun isRunning(): Boolean = httpServer != null
    
    override fun onDestroy() {
        // Cancelling first stops a pending start, such as one still inside its 3 second delay,
        // from creating a server later. runBlocking then holds the main thread until the stop
        // returns, because the cancelled scope can no longer launch work.
        scope.cancel()
        runBlocking {
            stopHttpServer()
        }
        super.onDestroy()
        Timber.i("AldelinPrinterService destroyed")
    }
}
