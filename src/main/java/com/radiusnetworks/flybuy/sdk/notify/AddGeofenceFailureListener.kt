/*
 * Bridges a failed geofence-add task to a suspended coroutine: the exception is logged, then
 * handed back as the continuation's result.
 */
package com.radiusnetworks.flybuy.sdk.notify

import com.google.android.gms.location.Geofence
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import timber.log.Timber

internal class AddGeofenceFailureListener(geofence:Geofence, private val continuation: Continuation<Exception?>):
    OnFailureListener {
    override fun onFailure(exception: Exception) {
        Timber.e(exception)
        // A non-null result tells the awaiting caller the add failed.
        continuation.resume(exception)
    }
}
