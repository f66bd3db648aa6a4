package org.elderel.app.session

/**
 * Thrown when the Google server client id is blank.
 */
class MissingGoogleConfiguration : Exception()
