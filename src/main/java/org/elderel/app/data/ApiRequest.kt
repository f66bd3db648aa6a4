/*
 * One HTTP call: URL, method, headers and an optional body.
 */
package org.elderel.app.data

data class ApiRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: String?
)
