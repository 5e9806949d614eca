/*
 * Freezes the Compose clock to catch the splash, advances past its 900 ms delay to reach the login
 * card, and checks that the Giriş button starts disabled before any code is typed.
 */
package com.example.smartkiosk

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnTheSplashThenTheLoginCard() {
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Smart Kiosk").assertExists()
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("İşletme Kodu ile Giriş").assertExists()
        compose.onNodeWithText("Giriş").assertIsNotEnabled()
    }
}
