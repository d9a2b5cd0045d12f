package com.aldelin.agent

/**
 * Parametry portu szeregowego do ręcznego testu drukarki.
 */
data class ManualTestConfig(
    val baudRate: Int = 9600,
    val dataBits: Int = 8,
    val stopBits: Int = 1,
    val parity: Int = 0
)
