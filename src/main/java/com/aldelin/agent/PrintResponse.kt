/*
 * Gson-mapped print result holding an optional message and an optional error.
 */
package com.aldelin.agent

import com.google.gson.annotations.SerializedName

data class PrintResponse(
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null
)
