/*
 * Turns the Task returned by getCurrentLocation into a suspending call that resumes with the
 * location (possibly null) or throws the task's failure.
 */
package com.example.data.repository

import android.location.Location
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun FusedLocationProviderClient.awaitCurrentLocation(
    request: CurrentLocationRequest,
): Location? {
    val cts = CancellationTokenSource()
    // 协程被取消时同时取消 CancellationTokenSource，终止系统定位请求。
    return suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cts.cancel() }
        // The isActive checks leave an already cancelled continuation untouched when the task
        // completes late.
        getCurrentLocation(request, cts.token)
            .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
            .addOnFailureListener { e ->
                if (cont.isActive) cont.resumeWithException(e)
            }
    }
}
