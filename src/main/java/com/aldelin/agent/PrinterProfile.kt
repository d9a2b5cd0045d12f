package com.aldelin.agent

/**
 * Profil drukarki.
 *
 * Pola:
 *   brand            — producent i nazwa modelu
 *   vendorId         — USB Vendor ID
 *   productId        — USB Product ID
 *   protocol         — protokół komunikacji
 *   encoding         — kodowanie polskich znaków
 *   baudRate         — prędkość portu (bps)
 *   dataBits         — bity danych
 *   stopBits         — bity stopu
 *   parity           — parzystość
 *   crcEnabled       — czy komendy mają sufiks CRC
 *   timeout          — timeout odpowiedzi
 *   description      — opis
 */
data class PrinterProfile(
    val brand: String,
    val vendorId: Int,
    val productId: Int,
    val protocol: PrinterProtocol = PrinterProtocol.XML,
    val encoding: String = "cp1250",
    val baudRate: Int = 9600,
    val dataBits: Int = 8,
    val stopBits: Int = 1,
    val parity: Int = 0,        // 0=none, 1=odd, 2=even
    val crcEnabled: Boolean = true,
    val timeout: Int = 10000,   // ms
    val description: String = ""
)
