/*
 * Records which session, server session UUID and feed language push is bound to.
 */
package org.elderel.app.push

import org.elderel.app.data.FeedLanguage

data class PushBinding(val sessionIdentity: String, val sessionUUID: String, val language: FeedLanguage)
