@file:JvmName("SdkErrors")

package com.radiusnetworks.flybuy.sdk.data.common

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.radiusnetworks.flybuy.api.network.common.ApiErrorResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType
import java.io.IOException

/**
 * T only tags the error; here it is always ResponseEventType.
 */
fun toSdkError(type: ResponseEventType, code: Int, meta: Map<String, List<String>>?): SdkError =
    GenericSdkError<ResponseEventType>(type, code, meta)

/**
 * An IOException means the server could not be reached; anything else is a local failure.
 */
fun toSdkError(e: Exception): SdkError = toSdkError(
    if (e is IOException) ResponseEventType.NO_CONNECTION else ResponseEventType.FAILED,
    -1,
    mapOf("error" to listOf(e.message ?: e.javaClass.simpleName)),
)

/**
 * A server error body reads `{"errors": {"field": ["message", ...]}}`; other bodies give no
 * messages.
 */
internal fun ApiErrorResponse<*>.toSdkError(): SdkError {
    // An exception from the call takes precedence over any HTTP body.
    error?.let { return toSdkError(it) }
    // A body that is not JSON, or is shaped differently, throws a RuntimeException inside Gson.
    // meta is then null rather than the whole call failing.
    val meta = try {
        // Given {"errors": {"email": ["taken"], "name": "blank"}}, this yields email → [taken] and
        // name → [blank]. A single string is wrapped in a list.
        Gson().fromJson(body, JsonObject::class.java)?.getAsJsonObject("errors")?.entrySet()
            ?.associate { (key, value) ->
                key to (if (value.isJsonArray) value.asJsonArray.map { it.asString } else listOf(value.asString))
            }
    } catch (e: RuntimeException) {
        null
    }
    // Every HTTP error becomes FAILED. The status code is what tells them apart.
    return toSdkError(ResponseEventType.FAILED, code, meta)
}

/**
 * The body of a success mapped by [map], or the error that the response stands for.
 */
internal fun <R, T> ApiResponse<R>.toResult(map: (R?) -> T?): Pair<T?, SdkError?> = when (this) {
    is ApiSuccessResponse -> map(body) to null
    is ApiErrorResponse -> null to toSdkError()
}
