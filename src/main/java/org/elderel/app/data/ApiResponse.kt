/*
 * Result of an HTTP call: status code, body text and URL.
 */
package org.elderel.app.data

data class ApiResponse(
    val statusCode: Int,
    val body: String,
    val url: String
)
