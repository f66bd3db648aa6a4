/*
 * Result categories that reconcilePushToken maps push synchronization failures into.
 */
package org.elderel.app.push

enum class PushSyncOutcome { SUCCESS, SESSION_EXPIRED, RETRY, FAILURE }
