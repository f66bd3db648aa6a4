/*
 * Suspending helper that marks the given session expired through sessionExpired.
 */
package org.elderel.app.ui

import org.elderel.app.session.AppSessionViewModel

internal suspend fun expireSession(session: AppSessionViewModel) {
    session.sessionExpired()
}
