/*
 * Marks a Google sign-in the user cancelled, kept apart from reported failures.
 */
package org.elderel.app.session

class SignInCancelled : Exception()
