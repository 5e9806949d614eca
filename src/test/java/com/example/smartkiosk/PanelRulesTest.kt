/*
 * Each read queues one answer on a MockWebServer and calls getKioskConfigWithLicense directly,
 * with no UI. This pins down how answer keys map to KioskInfo fields, and checks mapPalette and
 * contrastText on their own.
 */
package com.example.smartkiosk

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How getKioskConfigWithLicense reads the panel's answer, and the colour rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class PanelRulesTest {
    @get:Rule val panel = MockWebServer()

    @Before fun pointAtPanel() {
        System.setProperty("smartkiosk.panel", panel.url("/").toString().removeSuffix("/"))
    }

    private fun read(answer: String): KioskInfo? {
        panel.enqueue(MockResponse().setBody(answer))
        return runBlocking { getKioskConfigWithLicense("DEMO") }
    }

    /**
     * The !! makes a null result fail the test at once.
     */
    private fun kiosk(fields: String) = read("""{"success":true,"kiosk":{$fields}}""")!!

    @Test fun aFlatAnswerWithoutKioskIsTheKiosk() {
        // When there is no "kiosk" object, the fields are read from the top level of the answer.
        val info = read("""{"success":true,"code":"K1","firma":"Flat Cafe"}""")!!
        assertEquals("/android-panel/api/kiosk/validate.php", panel.takeRequest().path)
        assertEquals("K1", info.code)
        assertEquals("Flat Cafe", info.firmaAdi)
        // A "kiosk" value that is not an object gives null.
        assertNull(read("""{"success":true,"kiosk":"none"}"""))
    }

    @Test fun aliasKeysStandInOnlyForMissingPrimaryOnes() {
        val alias = kiosk(""""firmaAdi":"A","logoUrl":"http://l","lisansBitis":"2027","ekran_yonu":"dikey","lock":1""")
        assertEquals(listOf("A", "http://l", "2027", "dikey", true),
            listOf(alias.firmaAdi, alias.logoUrl, alias.lisansBitis, alias.orientation, alias.lock))
        val both = kiosk(""""firma":"P","firmaAdi":"A","orientation":"yatay","ekran_yonu":"dikey","kilitle":0,"lock":1""")
        // Primary keys win whenever both are present: firma over firmaAdi, orientation over
        // ekran_yonu, kilitle over lock, so "kilitle":0 gives false despite "lock":1.
        assertEquals(listOf("P", "yatay", false), listOf(both.firmaAdi, both.orientation, both.lock))
        assertNull(both.logoUrl)
    }

    @Test fun themeColoursAreNormalisedAndAMissingButtonColourComesFromThePalette() {
        val short = kiosk(""""bgColor":"ABC","accent":"#123"""")
        // Short hex is expanded and lower-cased, "ABC" to "#aabbcc" and "#123" to "#112233", read
        // from the bgColor and accent keys.
        assertEquals("#aabbcc" to "#112233", short.themeBg to short.themeBtn)
        assertEquals("#aaffaa" to "#1e964a", kiosk(""""tema":"#AAFFAA"""").let { it.themeBg to it.themeBtn })
        // With no colour at all, themeBg stays null but themeBtn is still filled in, with
        // "#186f9e".
        assertEquals(null to "#186f9e", kiosk("").let { it.themeBg to it.themeBtn })
    }

    @Test fun reservationButtonsBecomeTheKiosksReservation() {
        val info = kiosk(""""buttons":[{"title":"__Reservation__","url":"+90 555"},{"title":"Menü","url":"http://m"}]""")
        // A title matching "__reservation__" in any letter case becomes the reservation, with an
        // empty name and the URL as the phone, and is removed from the buttons.
        assertEquals(Reservation(true, "", "+90 555"), info.reservationMenu)
        assertEquals(listOf(KioskButton("Menü", "http://m")), info.buttons)
    }

    @Test fun theMenuBoardComesTopLevelOrFromAButton() {
        val board = """{"sections":[{"name":"Tatlı","price":"90","description":"Günün","image":"http://i",""" +
            """"items":[{"n":"Baklava","p":"120"}]}],"reservation":{"enabled":true,"name":"Kafe","phone":"555"}}"""
        val expected = MenuBoard(listOf(MenuSection("Tatlı", "90", listOf(MenuItem("Baklava", "120")), "Günün", "http://i")),
            Reservation(true, "Kafe", "555"))
        assertEquals(expected, kiosk(""""menu_board":${org.json.JSONObject.quote(board)}""").menuBoard)

        val fromButton = kiosk(""""buttons":[{"title":"menu_board","url":${org.json.JSONObject.quote(board)}}]""")
        // A button titled menu_board whose URL holds board JSON gives the same board and
        // disappears from the buttons.
        assertEquals(expected, fromButton.menuBoard)
        assertEquals(emptyList<KioskButton>(), fromButton.buttons)

        val bad = kiosk(""""buttons":[{"title":"menu_board","url":"{not json"}]""")
        assertNull(bad.menuBoard)
        // If that URL does not parse, there is no board and the button stays as an ordinary one.
        assertEquals(listOf(KioskButton("menu_board", "{not json")), bad.buttons)
    }

    @Test fun paletteAndContrastOnKnownUnknownAndBlankColours() {
        assertEquals("#aaffaa" to "#1e964a", mapPalette("AAFFAA"))
        assertEquals("#123456" to "#186f9e", mapPalette("#123456"))
        // A blank colour falls back to "#f7f9fd".
        assertEquals("#f7f9fd" to "#186f9e", mapPalette(""))
        assertEquals("#ffffff", contrastText("#186f9e"))
        assertEquals("#212124", contrastText("#fff"))
        // Dark colours get white text; light and blank ones get "#212124".
        assertEquals("#212124", contrastText(""))
    }
}
