/*
 * Identifies one stop: the revision it produced and the session identity to detach.
 */
package org.elderel.app.push

data class PushCleanup(val revision: Long, val identity: String?)
