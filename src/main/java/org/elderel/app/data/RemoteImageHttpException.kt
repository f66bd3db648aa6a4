package org.elderel.app.data

import java.io.IOException

/**
 * An image request answered with a status outside 200..299.
 */
class RemoteImageHttpException(val statusCode: Int) : IOException("HTTP $statusCode")
