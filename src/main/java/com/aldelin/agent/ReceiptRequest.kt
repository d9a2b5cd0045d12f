/*
 * Gson-mapped receipt payload: print items plus totals and text fields, with JSON keys such as
 * system_number mapped to camelCase properties.
 */
package com.aldelin.agent

import com.google.gson.annotations.SerializedName

data class ReceiptRequest(
    @SerializedName("items") val items: List<PrintItem> = emptyList(),
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("system_number") val systemNumber: String = "1/2024/PAR",
    @SerializedName("cashier") val cashier: String = "Default Cashier",
    @SerializedName("nip") val nip: String? = null,
    @SerializedName("paymentname") val paymentName: String? = null,
    @SerializedName("discount") val discount: String? = null,
    @SerializedName("delivery") val delivery: Double = 0.0
)
