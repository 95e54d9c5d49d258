package com.radiusnetworks.flybuy.sdk.data.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Server calls block, so the SDK runs them here, off the caller's thread.
 */
internal val sdkExecutor: ExecutorService = Executors.newCachedThreadPool()

/**
 * Runs [work] in the background and hands its result or error to [callback].
 */
internal fun <T> runInBackground(callback: ((T?, SdkError?) -> Unit)?, work: () -> Pair<T?, SdkError?>) {
    // The callback runs on this executor thread, not the caller's. Anything that touches UI must
    // switch threads itself.
    sdkExecutor.execute {
        val (result, error) = try {
            work()
        } catch (e: Exception) {
            null to toSdkError(e)
        }
        callback?.invoke(result, error)
    }
}
