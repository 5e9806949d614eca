/*
 * Drives the login card end to end against the mocked panel. The tests cover a refused code and a
 * server error, an accepted code with its orientation, lock and colour, auto-login from a saved
 * code, and logout with its confirmation.
 */
package com.example.smartkiosk

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : KioskTestBase() {
    private val prefs get() = compose.activity.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE)

    @Test fun aRefusedLoginShowsTheErrorAndStaysOnTheLoginCard() {
        logIn("demo")
        waitFor("Kiosk bulunamadı ya da lisans süresi doldu!")
        // The code was typed as "demo" and posted as "DEMO", so it is upper-cased before sending.
        assertEquals("customer_code=DEMO", panel.takeRequest().body.readUtf8())
        compose.onNodeWithText("Tamam").performClick()
        assertFalse(shows("Kiosk bulunamadı ya da lisans süresi doldu!"))
        assertTrue(shows("İşletme Kodu ile Giriş"))

        // An HTTP 500 also yields no kiosk and therefore the same error.
        answer = MockResponse().setResponseCode(500).setBody("Internal Server Error")
        logIn("demo")
        waitFor("Kiosk bulunamadı ya da lisans süresi doldu!")
        assertTrue(shows("İşletme Kodu ile Giriş"))
        // No code is stored after either failure.
        assertNull(prefs.getString("kiosk_code", null))
    }

    @Test fun anAcceptedLoginOpensTheMenuAndAppliesTheKiosksSettings() {
        logInAs("""{"code":"DEMO","firma":"Demo Bistro","ekran_yonu":"dikey","lock":1,"tema":"#1a2456"}""", "Demo Bistro")
        assertEquals("DEMO", prefs.getString("kiosk_code", null))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.activity.requestedOrientation)
        // "lock":1 puts the activity into lock task mode.
        assertTrue(shadowOf(compose.activity).isLockTask)
        // The window background takes the kiosk's "tema" colour.
        assertEquals(Color.parseColor("#1a2456"), (compose.activity.window.decorView.background as ColorDrawable).color)
    }

    @Test fun aSavedCodeLogsInAtStart() {
        prefs.edit().putString("kiosk_code", "SAVED").commit()
        answer = MockResponse().setBody("""{"success":true,"kiosk":{"code":"SAVED","firma":"Saved Cafe"}}""")
        // Recreating the activity composes the app again, so the start-up effect reads the saved
        // code.
        compose.activityRule.scenario.recreate()
        waitFor("Saved Cafe")
        assertEquals("customer_code=SAVED", panel.takeRequest().body.readUtf8())
        // Without an orientation or a lock the activity is left as it is.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)
        assertFalse(shadowOf(compose.activity).isLockTask)
    }

    @Test fun logoutAsksThenClearsTheSavedCode() {
        logInAs("""{"code":"DEMO","firma":"Demo Bistro"}""", "Demo Bistro")
        compose.onNodeWithContentDescription("Çıkış").performClick()
        // Logout first asks for confirmation, and "İptal" cancels it while keeping both the
        // session and the saved code.
        compose.onNodeWithText("İptal").performClick()
        assertTrue(shows("Demo Bistro"))
        assertEquals("DEMO", prefs.getString("kiosk_code", null))

        compose.onNodeWithContentDescription("Çıkış").performClick()
        compose.onNodeWithText("Çıkış yap").performClick()
        waitFor("İşletme Kodu ile Giriş")
        assertNull(prefs.getString("kiosk_code", null))
    }
}
