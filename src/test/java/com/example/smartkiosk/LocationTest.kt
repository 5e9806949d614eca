package com.example.smartkiosk

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationTest : KioskTestBase() {
    /**
     * Being a getter, this reads the current activity's manager on every use.
     */
    private val manager get() = compose.activity.getSystemService(LocationManager::class.java)!!

    /**
     * Accuracy is fixed at 25f, which the panel receives as "25.0".
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 25f; time = System.currentTimeMillis()
    }

    // The next location report the panel receives, its form read as a query.
    private fun nextReport(): Map<String, String?>? {
        // Idling the main looper first runs the queued listener and task callbacks that send the
        // report.
        shadowOf(Looper.getMainLooper()).idle()
        // A null after 3 s means nothing was sent; the refusal test relies on that.
        val request = panel.takeRequest(3, TimeUnit.SECONDS) ?: return null
        assertEquals("/android-panel/api/kiosk/location_update.php", request.path)
        // A dummy URL prefix lets OkHttp parse and percent-decode the form body as a query:
        // "kiosk_code=K1&lat=41.0" gives {kiosk_code=K1, lat=41.0}.
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
        return form.queryParameterNames.associateWith { form.queryParameter(it) }
    }

    private fun logInAsK1() {
        logInAs("""{"code":"K1","firma":"Demo Bistro"}""", "Demo Bistro")
        // This removes the validate.php request from the queue, so nextReport sees only location
        // reports.
        panel.takeRequest() // validate.php
    }

    @Test fun withAccessTheLastKnownAndEachNewLocationReachThePanel() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.0, 29.0))
        logInAsK1()
        val last = nextReport()!!
        assertEquals(listOf("K1", "41.0", "29.0", "25.0", "gps"),
            listOf("kiosk_code", "lat", "lng", "accuracy", "provider").map { last[it] })

        // The shadow delivers this fix to every listener registered for its provider.
        shadowOf(manager).simulateLocation(fix(40.5, 28.5))
        assertEquals("40.5" to "28.5", nextReport()!!.let { it["lat"] to it["lng"] })
    }

    @Test fun refusedAccessShowsTheToastAndSendsNothing() {
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.0, 29.0))
        logInAsK1()
        // Access was never granted, so the app asked for it; the test answers that request with
        // every permission denied.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.waitForIdle()
        assertEquals("Kiosk ID değişmiş olabilir. Tekrar giriş yapın.", ShadowToast.getTextOfLatestToast())
        assertNull(nextReport())
    }

    @Test fun locationSwitchedOffOpensItsSettingsAndARestartStopsOnlyForAnotherCode() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setLocationEnabled(false)
        logInAsK1()
        shadowOf(Looper.getMainLooper()).idle()
        val resolution = shadowOf(compose.activity).lastIntentSenderRequest
        assertEquals(9101, resolution.requestCode)
        // Sending the resolution fires the stub's PendingIntent, which starts the location
        // settings activity.
        resolution.send()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(compose.activity.application).nextStartedActivity.action)
        // With location off, no listener was registered.
        assertTrue(shadowOf(manager).locationUpdateListeners.isEmpty())

        shadowOf(manager).setLocationEnabled(true)
        LocationReporter.start(compose.activity, "K1")
        shadowOf(Looper.getMainLooper()).idle()
        val first = shadowOf(manager).locationUpdateListeners.toSet()
        assertFalse(first.isEmpty())
        LocationReporter.start(compose.activity, "K1")
        shadowOf(Looper.getMainLooper()).idle()
        // A restart with the same code leaves the same listeners registered, not a second set.
        assertEquals(first, shadowOf(manager).locationUpdateListeners.toSet())
        LocationReporter.start(compose.activity, "K2")
        shadowOf(Looper.getMainLooper()).idle()
        val second = shadowOf(manager).locationUpdateListeners.toSet()
        // A different code leaves none of the first listeners and registers new ones.
        assertTrue(second.isNotEmpty() && second.none { it in first })
    }
}
