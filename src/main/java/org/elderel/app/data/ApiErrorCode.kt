/*
 * Lists the failure kinds that ApiException turns into user-facing messages.
 */
package org.elderel.app.data

enum class ApiErrorCode {
    UNAUTHORIZED,
    HTTP_STATUS,
    INVALID_RESPONSE,
    INVALID_URL,
    MISSING_IDENTITY_TOKEN,
}
