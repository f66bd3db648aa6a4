package org.elderel.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockFeedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun onboardingThenTheFeed() {
        val driver = AppDriver(compose)
        driver.startMock()
        driver.signIn()
        driver.await("Library extends weekend hours")
        driver.await("feed.author.10000000-0000-0000-0000-000000000001")
        driver.await("feed.category.20000000-0000-0000-0000-000000000002")
    }
}
