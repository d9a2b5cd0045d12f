/*
 * Holds an invoice print request, with Gson's SerializedName mapping JSON keys such as
 * customer_data and paymentname onto the camelCase properties.
 */
package com.aldelin.agent

import com.google.gson.annotations.SerializedName

/**
 * paymentName and discount are the only nullable fields, and delivery defaults to 0.0 when built
 * from Kotlin code.
 */
data class InvoiceRequest(
    @SerializedName("customer_data")
    val customerData: List<String>,
    
    @SerializedName("items")
    val items: List<PrintItem>,
    
    @SerializedName("total")
    val total: Double,
    
    @SerializedName("system_number")
    val systemNumber: String,
    
    @SerializedName("cashier")
    val cashier: String,
    
    @SerializedName("nip")
    val nip: String,

    @SerializedName("paymentname")
    val paymentName: String? = null,

    @SerializedName("discount")
    val discount: String? = null,

    @SerializedName("delivery")
    val delivery: Double = 0.0
)
