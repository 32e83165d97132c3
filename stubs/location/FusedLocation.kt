// Stand-in for Google Play services' fused location provider (play-services-location), which needs
// Google's services app that no host here has. Only the members that RondaViewModel calls; it
// answers with Android's own LocationManager, through the served play-services-tasks Task.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient(private val context: Context) {
    // The last known GPS position, null when there is none
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This stub ignores the priority and the cancellation token. Google's client instead
        // requests a fresh fix at that priority and honours cancellation.
        return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
    }
}
