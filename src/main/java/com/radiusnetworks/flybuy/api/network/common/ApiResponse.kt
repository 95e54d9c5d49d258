package com.radiusnetworks.flybuy.api.network.common

import retrofit2.Response

/**
 * The outcome of an API call: a success with its body, or an error.
 */
sealed class ApiResponse<T> {
    /**
     * Code -1 marks a call that got no HTTP answer. Every real status code is positive.
     */
    companion object {
        fun <T> fromResponse(response: Response<T>): ApiResponse<T> =
            if (response.isSuccessful) {
                // A successful response can still have a null body, for example a 204 or an empty
                // Void call.
                ApiSuccessResponse(response.body())
            } else {
                // string() consumes the error body, so it can be read only once, here.
                ApiErrorResponse(response.code(), response.errorBody()?.string())
            }

        /**
         * A call that never got an answer, e.g. because the server could not be reached.
         */
        fun <T> fromException(e: Exception): ApiResponse<T> = ApiErrorResponse(-1, null, e)
    }
}

/**
 * body may be null; callers map a null body themselves.
 */
class ApiSuccessResponse<T>(val body: T?) : ApiResponse<T>()

/**
 * An HTTP error [code] with the server's [body], or the [error] that stopped the call.
 */
class ApiErrorResponse<T>(val code: Int, val body: String?, val error: Exception? = null) : ApiResponse<T>()
