/*
 * Single-method interface that runs an ApiRequest and suspends until its ApiResponse is ready.
 */
package org.elderel.app.data

fun interface ApiTransport {
    suspend fun execute(request: ApiRequest): ApiResponse
}
