package com.radiusnetworks.flybuy.sdk.data.common

import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType

/**
 * An error reported to an SDK callback: its type, the HTTP status (or -1 for a local failure) and
 * the messages that explain it.
 */
interface SdkError {
    val type: ResponseEventType
    val code: Int

    fun description(): String

    /**
     * The messages meant for the user, joined into one text.
     */
    fun userError(): String
}

/**
 * An [SdkError] whose messages are grouped by field name in [meta]; T names the error's source.
 */
open class GenericSdkError<T>(
    val title: ResponseEventType,
    override val code: Int,
    val meta: Map<String, List<String>>?,
) : SdkError {
    override val type: ResponseEventType
        get() = title

    /**
     * With meta {"email": ["taken", "invalid"]} this gives "email: taken, invalid". With null meta
     * it gives the type's name, for example "FAILED".
     */
    open override fun description(): String =
        meta?.entries?.joinToString("; ") { "${it.key}: ${it.value.joinToString(", ")}" } ?: title.name

    /**
     * The same meta gives "taken invalid". When no messages are found, it falls back to
     * description().
     */
    override fun userError(): String =
        meta?.values?.flatten()?.joinToString(" ")?.takeIf { it.isNotEmpty() } ?: description()

    override fun toString(): String = "SdkError($type, $code, ${description()})"
}
