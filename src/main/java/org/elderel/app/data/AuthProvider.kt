/*
 * Sign-in providers, each with a lowercase tag string.
 */
package org.elderel.app.data

enum class AuthProvider(val tag: String) { GOOGLE("google"), APPLE("apple") }
