package com.example.smartkiosk

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One process-wide reporter, so only one kiosk code reports at a time.
 */
object LocationReporter {
    private var fused: FusedLocationProviderClient? = null
    private var callback: LocationCallback? = null
    private var runningForCode: String? = null

    fun start(ctx: Context, kioskCode: String) {
        // aynı kiosk için tekrar başlatma
        if (runningForCode == kioskCode && callback != null) return
        // Removes the previous callback first so two kiosk codes never report at once.
        stop()

        fused = LocationServices.getFusedLocationProviderClient(ctx.applicationContext)

        // — düşük güncelleme aralığı
        val req = LocationRequest.Builder(30_000) // 30 sn
            .setMinUpdateIntervalMillis(15_000)   // 15 sn
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .build()

        // — update callback
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // The callback runs on the main looper, so the post moves to IO; failures are only
                // logged, never retried.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        val form = FormBody.Builder()
                            .add("kiosk_code", kioskCode)
                            .add("lat", loc.latitude.toString())
                            .add("lng", loc.longitude.toString())
                            .add("accuracy", loc.accuracy.toString())
                            .add("provider", loc.provider ?: "")
                            .add("device_model", Build.MODEL ?: "")
                            .add("android_version", Build.VERSION.RELEASE ?: "")
                            .build()

                        val r = Request.Builder()
                            .url(panelUrl("location_update.php"))
                            .post(form)
                            .build()
                        // Closing the response releases its body and connection.
                        OkHttpClient().newCall(r).execute().close()
                    } catch (e: Exception) {
                        Log.e("SmartKiosk", "loc post error: ${e.message}")
                    }
                }
            }
        }

        // — konum servisi açık mı kontrol et
        ensureLocationEnabled(ctx, req) {
            try {
                // güncellemeyi başlat
                fused?.requestLocationUpdates(req, callback!!, ctx.mainLooper)
                // Set only after updates are requested, so a start that failed, or whose block
                // never ran, is retried on the next call.
                runningForCode = kioskCode
                Log.d("SmartKiosk", "LocationReporter started for $kioskCode")
            } catch (e: SecurityException) {
                // Without permission the callback stays unregistered and runningForCode stays
                // null.
                Log.e("SmartKiosk", "Permission missing for location")
            }
        }

        // — son bilinen konumu hızlıca yolla
        try {
            // This runs even if location was never enabled, sending one cached fix right away; a
            // null fix sends nothing.
            fused?.lastLocation?.addOnSuccessListener { loc ->
                if (loc != null) {
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            val form = FormBody.Builder()
                                .add("kiosk_code", kioskCode)
                                .add("lat", loc.latitude.toString())
                                .add("lng", loc.longitude.toString())
                                .add("accuracy", loc.accuracy.toString())
                                .add("provider", loc.provider ?: "")
                                .add("device_model", Build.MODEL ?: "")
                                .add("android_version", Build.VERSION.RELEASE ?: "")
                                .build()
                            val r = Request.Builder()
                                .url(panelUrl("location_update.php"))
                                .post(form)
                                .build()
                            OkHttpClient().newCall(r).execute().close()
                        } catch (e: Exception) {
                            Log.e("SmartKiosk", "lastLocation post err: ${e.message}")
                        }
                    }
                }
            }
        } catch (_: SecurityException) {}
    }

    fun stop() {
        // With no callback nothing is registered, so the fields are left as they are.
        fused?.removeLocationUpdates(callback ?: return)
        callback = null
        fused = null
        runningForCode = null
    }
}
