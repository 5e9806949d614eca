/*
 * Root composable of the kiosk app. It keeps the login, loading, kiosk, screen and splash state in
 * remembered variables and picks which screen to draw from them. A login starts when codeToLogin
 * is set, which restarts an effect that fetches the kiosk config on the IO dispatcher. On success
 * that effect applies orientation, window background and the saved code; on failure it sets an
 * error message. The theme is rebuilt from the kiosk's colours whenever the kiosk changes and
 * feeds both the Material colour scheme and the screens. While a kiosk is set, a permission gate
 * runs and starts location reporting.
 */
package com.example.smartkiosk

import android.content.Context
import android.graphics.Color.parseColor
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun SmartKioskApp(
    setOrientation: (String?, Boolean) -> Unit,
    setWindowBg: (String) -> Unit
) {
    val ctx = LocalContext.current
    // These preferences hold only the "kiosk_code" entry in this file: it is written after a
    // successful fetch, read once at start and removed on logout.
    val prefs = ctx.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE)
    // Auto-login: varsa kayıtlı kodla bir kez dene
    var codeToLogin by remember { mutableStateOf<String?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // A non-null kiosk means logged in. It chooses between the login screen and the content, and
    // it is the key that rebuilds the theme and composes the location gate.
    var kiosk by remember { mutableStateOf<KioskInfo?>(null) }
    // Every login and logout sets this back to Menu, so a new session never opens on a previous
    // web page.
    var screen by remember { mutableStateOf<ScreenState>(ScreenState.Menu) }
    // This starts as true, so the very first frame is already the splash, before the intro effect
    // has run.
    var showSplash by remember { mutableStateOf(true) }

    // Kısa intro
    LaunchedEffect(Unit) { showSplash = true; delay(900); showSplash = false }

    // Login isteği işleme
    LaunchedEffect(codeToLogin) {
        // A null code means no login is pending, so the effect does nothing.
        val code = codeToLogin; if (code != null) {
        loading = true
        // The network call runs on the IO dispatcher; the state writes after it run back in the
        // effect's own context. A null result covers both a refused code and a failed request, as
        // LoginTest shows with an HTTP 500.
        val info = withContext(Dispatchers.IO) { getKioskConfigWithLicense(code) }
        loading = false
        if (info == null) {
            errorMsg = "Kiosk bulunamadı ya da lisans süresi doldu!"
            // Clearing kiosk on failure returns to the login screen, with the error dialog on top.
            kiosk = null
        } else {
            kiosk = info
            // Raw values from the panel go through unchanged. LoginTest shows that "dikey" with
            // lock 1 gives portrait and lock task, while a kiosk with neither leaves the activity
            // unspecified.
            setOrientation(info.orientation, info.lock)
            // This is the same default as the theme below, so the window and the Compose
            // background match when the kiosk has no theme colour.
            setWindowBg(info.themeBg ?: "#F7F9FD")
            screen = ScreenState.Menu
            // The code is stored only after a successful fetch, so the auto-login on the next
            // start never retries a code that failed.
            prefs.edit().putString("kiosk_code", code).apply()
        }
        // Resetting to null lets the same code be submitted again; the effect restarts only when
        // the key changes, and with null it does nothing.
        codeToLogin = null
    } }
    // Açılışta kayıtlı kod varsa otomatik dene
    LaunchedEffect(Unit) { prefs.getString("kiosk_code", null)?.let { codeToLogin = it } }

    // Tema renkleri
    val theme = remember(kiosk) {
        val bgHex = kiosk?.themeBg ?: "#F7F9FD"
        // If no button color is given, the second value of the palette derived from the background
        // is used. Without a background, it uses the same default as the window.
        val btnHex = kiosk?.themeBtn ?: mapPalette(bgHex).second
        // Only the background, the button and the text on the background follow the kiosk; card
        // colours always come from DefaultColors. The text colour is contrastText of the
        // background: "#186f9e" gives "#ffffff" and "#fff" gives "#212124".
        ThemeColors(
            background = Color(parseColor(bgHex)),
            card = DefaultColors.card,
            textOnCard = DefaultColors.textOnCard,
            button = Color(parseColor(btnHex)),
            textOnBg = Color(parseColor(contrastText(bgHex)))
        )
    }

    // Background and surface both take the kiosk background, so Material surfaces blend into it,
    // and primary carries the button colour.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = theme.button,
            background = theme.background,
            onBackground = theme.textOnBg,
            surface = theme.background,
            onSurface = theme.textOnBg
        )
    ) {
        // Zemin arkaplan rengini tüm Compose ağacına yay
        Box(Modifier.fillMaxSize().background(theme.background)) {

            // === KONUM İZNİ AKIŞI ===
            kiosk?.let { info ->
                LocationPermissionGate(
                    kioskCode = info.code,
                    onGranted = { ok ->
                        if (ok) {
                            // Calling start again with the same code keeps the running updates,
                            // while another code replaces them, as LocationTest checks.
                            LocationReporter.start(ctx, info.code)
                        } else {
                            // ok is false when location access is refused; LocationTest expects
                            // exactly this toast and no report.
                            Toast.makeText(ctx, "Kiosk ID değişmiş olabilir. Tekrar giriş yapın.", Toast.LENGTH_LONG).show()
                        }
                    }
                )
            }


            // The splash takes priority, so for about 900 ms it hides the loading indicator and
            // any auto-login result.
            if (showSplash) {
                SplashScreen()
            } else if (loading) {
                // While the fetch runs, this indicator replaces the login screen, so a second code
                // cannot be submitted meanwhile.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (kiosk == null) {
                // The callback only sets the effect key; the login effect above does the fetching.
                LoginScreen(onLogin = { code -> codeToLogin = code })
            } else {
                // İçerik
                when (val st = screen) {
                    ScreenState.Menu -> {
                        // The !! cannot throw here, because this branch is reached only when kiosk
                        // is non-null.
                        MenuScreen(
                            kiosk = kiosk!!,
                            colors = theme,
                            onButton = { url -> screen = ScreenState.Web(url) },
                            onLogout = {
                                // Çıkış butonu – oturumu kapat
                                prefs.edit().remove("kiosk_code").apply()
                                kiosk = null
                                screen = ScreenState.Menu
                            }
                        )
                    }
                    is ScreenState.Web -> {
                        // There is no screen history: Back and Home both just set the state back
                        // to the menu.
                        WebScreen(
                            url = st.url,
                            colors = theme,
                            onBack = {
                                screen = ScreenState.Menu
                            },
                            onHome = { screen = ScreenState.Menu }
                        )
                    }
                }
            }

            // Hata dialogu
            errorMsg?.let {
                // The dialog is drawn last, over whichever screen is shown.
                AlertDialog(
                    onDismissRequest = { errorMsg = null },
                    confirmButton = {
                        TextButton(onClick = { errorMsg = null }) { Text("Tamam") }
                    },
                    title = { Text("Hata") },
                    text = { Text(it) }
                )
            }
        }
    }
}
