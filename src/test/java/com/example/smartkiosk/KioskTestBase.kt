/*
 * Shared Robolectric harness for the UI tests. Before each test, pointAtPanel installs a
 * dispatcher on the MockWebServer rule and writes its base URL into the smartkiosk.panel system
 * property, so the app's requests reach it. Tests assign answer before logging in to pick the
 * validate.php reply. The helpers type into the login card and poll the semantics tree for texts.
 */
package com.example.smartkiosk

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * MainActivity under Robolectric with a test's own panel behind the smartkiosk.panel setting:
 * validate.php gives [answer], any other path "OK".
 */
@OptIn(ExperimentalTestApi::class)
abstract class KioskTestBase {
    // Effects run on the main looper as in the app, not on the thread a withContext(IO) returns from
    // (the rule's default dispatcher is an unconfined test one).
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val panel = MockWebServer()
    /**
     * By default every code is refused, so a test that never changes answer sees the login error.
     */
    var answer = MockResponse().setBody("""{"success":false}""")

    @Before fun pointAtPanel() {
        panel.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("/validate.php")) answer else MockResponse().setBody("OK")
        }
        System.setProperty("smartkiosk.panel", panel.url("/").toString().removeSuffix("/"))
    }

    /**
     * LocationReporter is called without an instance, so its state is shared between tests;
     * stopping it here keeps one test's updates out of the next.
     */
    @After fun stopReporter() = LocationReporter.stop()

    fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * If the text has not appeared within 10 s, waitUntil throws and the test fails.
     */
    fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }

    fun logIn(code: String) {
        waitFor("İşletme Kodu ile Giriş")
        // The login card has a single text field, found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Giriş").performClick()
    }

    // Logs in with a panel answer that accepts the code and carries this kiosk.
    fun logInAs(kiosk: String, until: String) {
        // The kiosk string is raw JSON, inserted into the answer as it stands.
        answer = MockResponse().setBody("""{"success":true,"kiosk":$kiosk}""")
        logIn("demo")
        waitFor(until)
    }
}
