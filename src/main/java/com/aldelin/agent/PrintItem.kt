package com.aldelin.agent

import com.google.gson.annotations.SerializedName

/**
 * One line of a receipt or invoice, as the JSON requests carry it.
 */
data class PrintItem(
    @SerializedName("name") val name: String,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("unit") val unit: String,
    @SerializedName("ptu") val ptu: String,
    @SerializedName("price") val price: Double
)
