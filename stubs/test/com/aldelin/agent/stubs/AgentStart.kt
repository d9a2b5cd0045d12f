/*
 * The start: runs the app in Robolectric, the phone here, with the printer stand-in attached. It
 * opens MainActivity, taps the printer's row and Start, then keeps the agent serving on port 5000
 * until interrupted, printing the notification's text as it changes and every packet the printer
 * gets. Not a test: `mvn test -Dtest=AgentStart` runs it (see README).
 */
package com.aldelin.agent.stubs

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.aldelin.agent.MainActivity
import com.aldelin.agent.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterConnection::class])
class AgentStart {
    @Test
    fun serve() {
        val phone = Phone()
        phone.attachPrinter()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        phone.runUntil(1) { false }
        val row = activity.findViewById<RecyclerView>(R.id.rvDevices).findViewHolderForAdapterPosition(0)!!
        row.itemView.performClick()
        activity.findViewById<Button>(R.id.btnStart).performClick()
        println("Agent starting: tapped the printer's row and Start; HTTP on port 5000; Ctrl-C stops it")

        var shownText: String? = null
        var shownPackets = 0
        phone.runUntil(Long.MAX_VALUE / 2000) {
            val text = phone.notificationText()
            if (text != shownText) println("Notification: $text").also { shownText = text }
            val packets = synchronized(ShadowPrinterConnection.Printer.packets) {
                ShadowPrinterConnection.Printer.packets.toList()
            }
            packets.drop(shownPackets).forEach { println("Printer got: $it") }
            shownPackets = packets.size
            false
        }
    }
}
