/*
 * Checks what an accepted kiosk shows and where its buttons lead. A menu board embedded in the
 * answer gives sections, priced items, an image loaded from the panel and a reservation dial.
 * Reservation buttons are turned into dials, and a blank URL opens the menu fallback. One button
 * is drawn wide and two or more as a grid. The web screen's bar leads back to the menu, and its
 * WebViewClient hands tel: links to the system.
 */
package com.example.smartkiosk

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuWebTest : KioskTestBase() {
    /**
     * The board travels as a JSON string inside the kiosk object, so it is quoted and escaped.
     */
    private fun board(json: String) = "\"menu_board\":" + JSONObject.quote(json)

    /**
     * Each lazy grid exposes a scroll-to-index action, so counting those nodes counts the grids.
     */
    private fun grids() = compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().size

    private fun startedActivity(): Intent = shadowOf(compose.activity).nextStartedActivity

    /**
     * This searches depth-first through the window's views for the first WebView, returning null
     * when the web screen is not shown.
     */
    private fun webView(view: View = compose.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun openWeb(button: String): WebView {
        compose.onNodeWithText(button).performClick()
        compose.waitUntil(5_000) { webView() != null }
        return webView()!!
    }

    @Test fun theMenuBoardShowsItsSectionsAndDialsItsReservation() {
        val image = panel.url("/baklava.png")
        logInAs("""{"firma":"Demo Bistro",""" + board("""{"sections":[
            {"name":"Tatlılar","items":[{"n":"Baklava","p":"120"}],"description":"Günün tatlıları","image":"$image"},
            {"name":"Öğle Menüsü","price":"250","items":[{"n":"Çorba","p":"40"}]}],
            "reservation":{"enabled":true,"name":"Kafe","phone":"+90 (212) 555-0100"}}""") + "}", "Demo Bistro")
        // Items show as name — ₺price, for example "Baklava — ₺120".
        listOf("Tatlılar", "Baklava — ₺120", "Günün tatlıları", "Öğle Menüsü", "Çorba").forEach { assertTrue(it, shows(it)) }
        assertEquals("/android-panel/api/kiosk/validate.php", panel.takeRequest().path)
        // The section image is requested from the panel server, so the image URL is really loaded.
        assertEquals("/baklava.png", panel.takeRequest(10, TimeUnit.SECONDS)?.path)

        compose.onNodeWithText("Kafe REZERVASYON").performScrollTo().performClick()
        val dial = startedActivity()
        // Spaces, brackets and dashes are dropped and the plus sign is kept: "+90 (212) 555-0100"
        // becomes "tel:+902125550100".
        assertEquals(Intent.ACTION_DIAL to "tel:+902125550100", dial.action to dial.dataString)
    }

    @Test fun theKiosksReservationShowsBesideItsButtonsAndADisabledOneShowsNothing() {
        logInAs("""{"firma":"Demo Bistro","buttons":[{"title":"__reservation__","url":"0212 555 01 00"},""" +
            """{"title":"Menü","url":"https://menu.example/a"}],""" +
            board("""{"sections":[],"reservation":{"enabled":false,"name":"Kafe","phone":"555"}}""") + "}", "REZERVASYON")
        // The board's reservation is disabled, so it draws nothing. The button's reservation still
        // shows, with the bare "REZERVASYON" label.
        assertFalse(shows("Kafe REZERVASYON"))
        compose.onNodeWithText("REZERVASYON").performScrollTo().performClick()
        assertEquals("tel:02125550100", startedActivity().dataString)
    }

    @Test fun twoButtonsMakeAGridAndABlankUrlOpensTheMenuFallback() {
        logInAs("""{"firma":"Demo Bistro","buttons":[{"title":"__reservation__","url":""},""" +
            """{"title":"Sıcak İçecekler","url":""},{"title":"Tatlı","url":"https://menu.example/t"}]}""", "Tatlı")
        // The reservation entry is taken out of the buttons, leaving two, which are laid out as
        // one grid.
        assertEquals(1, grids())
        // A reservation button with a blank number shows nothing.
        assertFalse(shows("REZERVASYON"))
        // The fallback carries the title URL-encoded as UTF-8, with spaces as "+": "Sıcak
        // İçecekler" becomes "S%C4%B1cak+%C4%B0%C3%A7ecekler".
        assertEquals("http://192.168.1.23:8081/menu?scope=section&title=S%C4%B1cak+%C4%B0%C3%A7ecekler",
            shadowOf(openWeb("Sıcak İçecekler")).lastLoadedUrl)
    }

    @Test fun oneWideButtonOpensTheWebScreenWhoseBarLeadsBackToTheMenu() {
        logInAs("""{"firma":"Demo Bistro","buttons":[{"title":"Menü","url":"https://menu.example/a"}]}""", "Menü")
        // A single button is drawn wide, with no grid.
        assertEquals(0, grids())
        assertEquals("https://menu.example/a", shadowOf(openWeb("Menü")).lastLoadedUrl)
        assertTrue(shows("Smart Kiosk"))
        compose.onNodeWithContentDescription("Geri").performClick()
        waitFor("Demo Bistro")

        val web = openWeb("Menü")
        val client = shadowOf(web).webViewClient
        // http(s) links load inside the WebView (false), while tel: links are taken over (true)
        // and sent out as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://menu.example/b")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+905551112233")))
        val call = startedActivity()
        assertEquals(Intent.ACTION_VIEW to "tel:+905551112233", call.action to call.dataString)
        compose.onNodeWithContentDescription("Ana sayfa").performClick()
        waitFor("Demo Bistro")
        // Going home removes the WebView from the view tree.
        assertTrue(webView() == null)
    }

    /**
     * This minimal main-frame GET with a gesture lets the test call the client directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
