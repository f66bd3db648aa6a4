/*
 * Wraps an API failure in an exception whose message comes from its error code, keeping the
 * optional HTTP status and cause.
 */
package org.elderel.app.data

class ApiException(
    val code: ApiErrorCode,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : Exception(
    when (code) {
        ApiErrorCode.UNAUTHORIZED -> "Your session has expired. Please sign in again."
        ApiErrorCode.HTTP_STATUS -> "The server returned an error ($statusCode). Please try again."
        ApiErrorCode.INVALID_RESPONSE -> "The server returned an unreadable response."
        ApiErrorCode.INVALID_URL -> "The API address is invalid. Check the application configuration."
        ApiErrorCode.MISSING_IDENTITY_TOKEN ->
            "The sign-in provider did not return an identity token."
    },
    cause,
)
