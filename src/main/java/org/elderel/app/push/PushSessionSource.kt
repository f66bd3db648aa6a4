/*
 * Supplies the live session identity, or null when there is no session.
 */
package org.elderel.app.push

interface PushSessionSource { suspend fun identity(): String? }
