package org.elderel.app.data

/**
 * Carries the HTTP status code alongside the raw body bytes.
 */
data class ImageResponse(
    val statusCode: Int,
    val bytes: ByteArray,
)
