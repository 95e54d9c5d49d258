/*
 * Bridges a successful geofence-add task to a suspended coroutine, logging the geofence's request
 * id and then resuming it with null.
 */
package com.radiusnetworks.flybuy.sdk.notify

import com.google.android.gms.location.Geofence
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import timber.log.Timber

internal class AddGeofenceSuccessListener(private val geofence:Geofence, private val continuation: Continuation<Exception?>):
    OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Timber.d("Add Geofence ${geofence.requestId}")
        // Null is the success value the awaiting caller checks for.
        continuation.resume(null)
    }
}
