package com.example.smartkiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// ==== LISANS API ÇAĞRISI ====
suspend fun getKioskConfigWithLicense(code: String): KioskInfo? {
    val url = "https://kiosk-panel.example/android-panel/api/kiosk/validate.php"
    val client = OkHttpClient()
    val formBody = FormBody.Builder().add("customer_code", code).build()
    val request = Request.Builder().url(url).post(formBody).build()

    // Network, IO and JSON errors all yield null, the same as an unsuccessful response.
    return try {
        val resp = client.newCall(request).execute()
        val textRaw = resp.body?.string() ?: return null
        Log.d("SmartKiosk", "API RESPONSE: $textRaw")

        val root = JSONObject(textRaw)
        val success = root.optBoolean("success", false)
        // A response without a "kiosk" key is read as a flat object, so the root supplies the
        // fields. If "kiosk" exists but is not an object, the result is null.
        val kiosk = if (root.has("kiosk")) root.optJSONObject("kiosk") else root

        if (!success || kiosk == null) return null

        // Base fields
        val codeVal   = kiosk.optString("code")
        val urlVal    = kiosk.optString("url")
        // The alias is read first and returned only when the primary key is missing.
        val firmaVal  = kiosk.optString("firma", kiosk.optString("firmaAdi"))
        val logoVal   = kiosk.optString("logo", kiosk.optString("logoUrl"))
        val biteV     = kiosk.optString("lisans_bitis", kiosk.optString("lisansBitis"))
        val animVal   = kiosk.optString("animasyon")
        val orientVal = kiosk.optString("orientation", kiosk.optString("ekran_yonu"))
        // Only the value 1 locks. "kilitle" is preferred and "lock" is the fallback.
        val lockVal   = kiosk.optInt("kilitle", kiosk.optInt("lock", 0)) == 1

        // Colors mapping with alias keys
        val bgHex = pickHex(kiosk, "tema", "theme", "background", "bg", "bgColor", "primary", "primaryColor")
        var btnHex = pickHex(kiosk, "tema_btn", "tema2", "button", "buttonColor", "btn", "secondary", "accent", "accentColor")
        // With no button colour given, it is taken from the second value mapPalette returns for
        // the background hex.
        if (btnHex.isBlank()) {
            val (_, buttonByBg) = mapPalette(bgHex)
            btnHex = buttonByBg
        }

        // Buttons list
        val buttonsArr = kiosk.optJSONArray("buttons")
        val btnsRaw = mutableListOf<KioskButton>()
        if (buttonsArr != null) {
            for (i in 0 until buttonsArr.length()) {
                val btn = buttonsArr.getJSONObject(i)
                btnsRaw.add(KioskButton(btn.optString("title"), btn.optString("url")))
            }
        }

        // Reservation button
        var resvFound: Reservation? = null
        // This filter has a side effect. Every "__reservation__" entry is removed, and the last
        // one seen sets resvFound.
        val btnsFiltered = btnsRaw.filter {
            val isRes = it.title.equals("__reservation__", ignoreCase = true)
            if (isRes) resvFound = Reservation(true, it.url)
            !isRes
        }

        // menu_board: top-level veya buttons içinde
        var menuBoardVal: MenuBoard? = null
        val menuBoardRaw = kiosk.optString("menu_board", "")
        when {
            // A top-level menu_board takes priority over one carried in the buttons.
            menuBoardRaw.isNotBlank() -> menuBoardVal = parseMenuBoard(menuBoardRaw)
            else -> {
                // This searches btnsRaw, the unfiltered list. Its url is expected to hold
                // menu-board JSON rather than a link.
                val mbBtn = btnsRaw.firstOrNull { it.title.equals("menu_board", ignoreCase = true) }
                val rawJson = mbBtn?.url ?: ""
                if (rawJson.isNotBlank()) menuBoardVal = parseMenuBoard(rawJson)
            }
        }

        // The menu_board button is dropped only when parsing succeeded. If the JSON is bad, it
        // stays as an ordinary button.
        val cleanedButtons = if (menuBoardVal != null)
            btnsFiltered.filterNot { it.title.equals("menu_board", ignoreCase = true) }
        else btnsFiltered

        KioskInfo(
            codeVal,
            urlVal,
            firmaVal,
            if (logoVal.isNotBlank()) logoVal else null,
            biteV,
            if (animVal.isNotBlank()) animVal else null,
            if (orientVal.isNotBlank()) orientVal else null,
            lockVal,
            cleanedButtons,
            menuBoardVal,
            if (bgHex.isNotBlank()) bgHex else null,
            if (btnHex.isNotBlank()) btnHex else null,
            resvFound
        )
    } catch (e: Exception) {
        Log.e("SmartKiosk", "API ERROR: ${e.message}", e)
        null
    }
}

private fun pickHex(kiosk: JSONObject, vararg keys: String): String {
    for (k in keys) {
        // Key order is priority, and the first non-blank value wins. A null default lets a missing
        // key count as absent rather than as an empty string.
        val v = kiosk.optString(k, null)
        if (!v.isNullOrBlank()) return normHex(v)
    }
    return ""
}

// ---- MenuBoard parse ----
private fun parseMenuBoard(json: String): MenuBoard? {
    // One malformed section or item makes getJSONObject throw, so the whole board becomes null.
    if (json.isBlank()) return null
    return try {
        val mb = JSONObject(json)
        val secs = mutableListOf<MenuSection>()
        val secArr = mb.optJSONArray("sections") ?: JSONArray()
        for (i in 0 until secArr.length()) {
            val so = secArr.getJSONObject(i)
            val items = mutableListOf<MenuItem>()
            val itArr = so.optJSONArray("items") ?: JSONArray()
            for (j in 0 until itArr.length()) {
                val it = itArr.getJSONObject(j)
                items.add(MenuItem(it.optString("n"), it.optString("p")))
            }
            secs.add(MenuSection(so.optString("name"), items))
        }
        val r = mb.optJSONObject("reservation")
        val resv = r?.let { Reservation(it.optBoolean("enabled", false), it.optString("phone", "")) }
        MenuBoard(secs, resv)
    } catch (e: Exception) { null }
}

// ---------------- Location Permission Gate (Compose) ----------------
@Composable
private fun LocationPermissionGate(kioskCode: String, onGranted: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val granted = (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) ||
                (res[Manifest.permission.ACCESS_COARSE_LOCATION] == true)
        onGranted(granted)
    }
    // Keyed on kioskCode, so the check reruns when the code changes. It skips the dialog if access
    // is already granted.
    LaunchedEffect(kioskCode) {
        if (hasPerm(ctx)) onGranted(true) else launcher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }
}
/**
 * Either fine or coarse location is enough.
 */
private fun hasPerm(ctx: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    return fine || coarse
}
