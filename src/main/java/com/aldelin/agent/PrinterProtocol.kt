/*
 * Names the protocols a PrinterProfile can select; its default is XML.
 */
package com.aldelin.agent

enum class PrinterProtocol { XML, POSNET, ESC_POS }
