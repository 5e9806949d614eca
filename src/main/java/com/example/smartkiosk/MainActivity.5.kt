package com.example.smartkiosk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

// ============ Theme Mapping (카카오 톡톡 배경/강조색) ============
/**
 * 파스텔 배경색 → 포인트색 팔레트
 */
private val PANEL_PALETTE = listOf(
    // 아주 부드러운 아이스블루(카카오 톡톡 느낌)
    "#eef6fb" to "#186f9e",

    "#f7f9fd" to "#186f9e",

    // 아이스블루 기반(포인트 바다색)
    "#e6f1fb" to "#186f9e",

    "#f4fdfa" to "#186f9e"
)

// ============ 전화 걸기 유틸 ============
fun callNumber(ctx: Context, phone: String) {
    // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
    // needed. runCatching drops the failure when no app can handle it.
    runCatching {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        ctx.startActivity(intent)
    }
}

// ✅ Simple WebView + Screen
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun WebScreen(url: String, colors: ThemeColors, onBack: () -> Unit, onHome: () -> Unit) {
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { WebScreenTitle(colors) },
                navigationIcon = { WebScreenNavigation(onBack, webViewRef, colors) },
                actions = { WebScreenActions(onHome, colors) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background)
            )
        },
        containerColor = colors.background
    ) { pad ->
        SimpleWebView(url = url, modifier = Modifier.fillMaxSize().padding(pad), webViewState = webViewRef)
    }
}
@Composable private fun SimpleWebView(url: String, webViewState: MutableState<WebView?>, modifier: Modifier) {
    val context = LocalContext.current
    AndroidView(
        modifier = modifier,
        factory = {
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.setSupportMultipleWindows(true)
                settings.loadsImagesAutomatically = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118 Mobile Safari/537.36"

                webChromeClient = SimpleWebChromeClient()
                webViewClient = SimpleWebViewClient(context)

                loadUrl(url)
                // This is published so the top bar's navigation can reach this WebView. It stays
                // null until the factory runs.
                webViewState.value = this
            }
        },
        update = { webView ->
            if (webView.url != url) {
                // This reloads only when the requested url differs from the loaded page, so
                // recomposing with the same url keeps the page and its history.
                webView.loadUrl(url)
            }
        }
    )
}

// ✅ Color / Hex Helper
private fun toHex(c: Color): String {
    // Channels run 0..1 and are truncated, so 0.5 becomes 127. Alpha is dropped.
    val r = (c.red * 255).toInt()
    val g = (c.green * 255).toInt()
    val b = (c.blue * 255).toInt()
    return String.format("#%02x%02x%02x", r, g, b)
}
private fun normHex(h: String?): String {
    if (h.isNullOrBlank()) return ""
    var x = h.trim().lowercase()
    if (!x.startsWith("#")) x = "#$x"
    // #rgb → #rrggbb
    if (x.length == 4) {
        val r=x[1]; val g=x[2]; val b=x[3]
        x = "#$r$r$g$g$b$b"
    }
    return x
}
private fun mapPalette(bgHex: String): Pair<String,String> {
    val n = normHex(bgHex)
    // Exact match after normalizing, so "EEF6FB" and "#eef6fb" both hit. Unknown colours keep
    // their own background with the fixed accent. Blank input falls back to "#f7f9fd".
    return PANEL_PALETTE.find { it.first == n } ?: Pair(if (n.isBlank()) "#f7f9fd" else n, "#186f9e")
}

// ✅ Contrast
// 배경 밝기(luma)에 따라 흰색 또는 짙은 회색 글자색 선택
fun contrastText(bgHex: String): String {
    val c = normHex(bgHex).removePrefix("#")
    // Anything not six digits after normalizing, such as blank or eight-digit input, gets the dark
    // text colour.
    if (c.length != 6) return "#212124"
    val r = c.substring(0,2).toInt(16)
    val g = c.substring(2,4).toInt(16)
    val b = c.substring(4,6).toInt(16)
    // The weights sum to 1000, giving 0..255. Example: "#186f9e" gives (24*299 + 111*587 +
    // 158*114) / 1000 = 90, below 140, so the text is white.
    val luma = (r*299 + g*587 + b*114) / 1000
    return if (luma < 140) "#ffffff" else "#212124"
}
