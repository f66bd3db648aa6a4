package org.elderel.app.push

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Test

class PushTokenSyncTest {
    private fun outcome(error: Exception?) = runBlocking { reconcilePushToken { error?.let { throw it } } }

    private fun http(status: Int?) = ApiException(ApiErrorCode.HTTP_STATUS, status)

    @Test
    fun failuresMapToRetryOnlyWhenTransient() {
        assertEquals(PushSyncOutcome.SUCCESS, outcome(null))
        // A sync aborted because the session changed is done, not a failure.
        assertEquals(PushSyncOutcome.SUCCESS, outcome(CancellationException("Session changed")))
        assertEquals(PushSyncOutcome.SESSION_EXPIRED, outcome(ApiException(ApiErrorCode.UNAUTHORIZED, 401)))
        for (error in listOf(IOException("offline"), http(408), http(429), http(500), http(503))) {
            assertEquals(error.message, PushSyncOutcome.RETRY, outcome(error))
        }
        for (error in listOf(http(400), http(404), http(null), ApiException(ApiErrorCode.INVALID_RESPONSE), IllegalStateException())) {
            assertEquals(error.message, PushSyncOutcome.FAILURE, outcome(error))
        }
    }
}
