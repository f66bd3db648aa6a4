package org.elderel.app.data

/**
 * tag is the value written to and matched against stored preferences.
 */
enum class FeedLanguage(val tag: String) {
    RU("ru"),
    EN("en"),
}
