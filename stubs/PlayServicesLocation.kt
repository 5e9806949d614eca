// Stand-in for Google Play services' location API (com.google.android.gms.location), with just the
// members that LocationReporter and ensureLocationEnabled call. The real client only talks to the
// Google Play services app, a host program these machines can't run; this one hands on to Android's
// own LocationManager: updates and the last known location come from it, and the settings check
// succeeds when location is on, else fails with a ResolvableApiException whose resolution opens the
// system's location settings. Task and ResolvableApiException are the real Play services classes.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateIntervalMillis: Long, val priority: Int) {
    class Builder(private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun build() = LocationRequest(intervalMillis, minUpdateIntervalMillis, priority)
    }
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests += request }
        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

// Every enabled provider but the passive one, which only repeats the others' fixes.
private fun LocationManager.sources() = getProviders(true) - LocationManager.PASSIVE_PROVIDER

class FusedLocationProviderClient(context: Context) {
    private val manager = context.locationManager()
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.sources().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        // The priority and intervalMillis are ignored here. Only the minimum interval reaches
        // LocationManager, and each enabled provider reports on its own, unlike the real fused
        // client, which weighs priority and merges its sources.
        manager.sources().forEach { manager.requestLocationUpdates(it, request.minUpdateIntervalMillis, 0f, listener, looper) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

class SettingsClient(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void> {
        // The request is ignored, and only whether location is on at all is checked. The real
        // client checks the settings that the given requests need.
        if (LocationManagerCompat.isLocationEnabled(context.locationManager())) return Tasks.forResult(null)
        val settings = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)))
    }
}
