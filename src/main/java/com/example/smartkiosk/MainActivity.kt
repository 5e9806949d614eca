package com.example.smartkiosk

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

private const val LOCATION_API =
    "https://panel.example/kiosk-panel/api/kiosk/location_update.php"

private val PANEL_PALETTE: List<Pair<String, String>> = listOf(
    "#e9f8f9" to "#186f9e", "#aaffaa" to "#1e964a", "#25c952" to "#09542a",
    "#66dd66" to "#125616", "#f3f6a0" to "#9c8b00", "#f5f6fc" to "#19206e",
    "#76c9b0" to "#164c45", "#deeaff" to "#165188", "#8b2fd7" to "#ffffff",
    "#0066ff" to "#ffffff", "#1a2456" to "#ffffff", "#1e5f73" to "#ffffff",
    "#212124" to "#ffffff", "#ffffff" to "#186f9e", "#f7f0fc" to "#9741ff",
    "#f6fff5" to "#37ab37", "#eeece2" to "#8c7c4a", "#bde3de" to "#02534e",
    "#b7dac6" to "#206843"
)

// Checks the device location settings; if they can be fixed by the user, shows the
// system resolution dialog, otherwise continues with onReady.
private fun ensureLocationEnabled(ctx: Context, req: LocationRequest, onReady: () -> Unit) {
    val settingsReq = LocationSettingsRequest.Builder().addLocationRequest(req).build()
    val client = LocationServices.getSettingsClient(ctx)
    client.checkLocationSettings(settingsReq)
        .addOnSuccessListener { onReady() }
        .addOnFailureListener { ex ->
            if (ex is ResolvableApiException && ctx is android.app.Activity) {
                try {
                    // When the dialog is shown, onReady is not called here; the user's choice
                    // comes back to ctx's activity result with request code 9101.
                    ex.startResolutionForResult(ctx, 9101)
                } catch (e: Exception) {
                    // If the dialog cannot be launched, carry on without enabling location.
                    onReady()
                }
            } else {
                // Non-resolvable failures and non-Activity contexts still call onReady, so setup
                // never stalls even if location stays off.
                onReady()
            }
        }
}
