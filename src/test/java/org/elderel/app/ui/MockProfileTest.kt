/*
 * Tests the profile tab in mock mode: switching to Russian changes the tab labels, titles and
 * articles and stores the choice, and signing out or deleting the account returns to the login
 * screen with the stored state updated. stored reads the app's SharedPreferences directly to check
 * what was persisted.
 */
package org.elderel.app.ui

import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MockProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Gives the raw stored value, or null when the key is absent, so a removed key and a stored
     * false can be told apart.
     */
    private fun AppDriver.stored(file: String, key: String) =
        app.getSharedPreferences(file, Context.MODE_PRIVATE).all[key]

    @Test
    fun languageSwitchesTheTextsAndTheArticles() {
        val driver = AppDriver(compose)
        driver.startMock(authenticated = true)
        driver.click("onboarding.start")
        driver.await("Library extends weekend hours")
        driver.click("app.tab.profile")
        driver.click("profile.language.russian")
        driver.await("Профиль")
        for (label in listOf("Лента", "Категории", "Язык")) driver.node(label).assertExists()
        driver.click("app.tab.feed")
        driver.await("Библиотека продлевает часы работы в выходные")
        assertFalse(driver.exists("Library extends weekend hours"))
        assertEquals("ru", driver.stored("mock.account", "language"))
        driver.click("app.tab.categories")
        driver.await("categories.title").assertTextEquals("Категории")
    }

    @Test
    fun signOutThenDeleteTheAccountAfterConfirming() {
        val driver = AppDriver(compose)
        driver.startMock()
        driver.signIn()
        driver.click("app.tab.profile")
        driver.click("profile.signOut")
        driver.await("login.screen")
        // Signing out stores false rather than removing the flag; login.google then signs in
        // again, so the delete flow starts from a live session.
        assertEquals(false, driver.stored("mock.authentication", "authenticated"))
        driver.click("login.google")
        driver.click("app.tab.profile")
        driver.click("profile.accountMenu")
        driver.click("profile.deleteAccount")
        driver.await("Delete account?")
        driver.click("profile.confirmDelete")
        driver.await("login.screen")
        assertEquals(false, driver.stored("mock.authentication", "authenticated"))
        // Deleting the account also removes the stored language, not just the sign-in flag.
        assertNull(driver.stored("mock.account", "language"))
    }
}
