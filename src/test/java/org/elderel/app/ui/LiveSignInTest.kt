package org.elderel.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signInReachesTheFeed() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            driver.await("Parliament passes the budget")
        }
    }
}
