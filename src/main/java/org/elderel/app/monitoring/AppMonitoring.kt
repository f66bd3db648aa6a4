/*
 * Sets up Sentry error reporting with nearly all automatic collection turned off, and turns app
 * failures into scrubbed events. start reads the configuration and, when one is returned,
 * initialises the SDK through configure, whose beforeSend hook strips user, request, device id,
 * breadcrumb and extra data from every event. capture builds an event with a fixed message and an
 * allow-listed context map, skipping cancellations and doing nothing when the SDK is not enabled.
 * apiContext produces host, route and method keys that this allow-list accepts.
 */
package org.elderel.app.monitoring

import android.content.Context
import androidx.credentials.exceptions.GetCredentialCancellationException
import io.sentry.KeyValueCollectionBehavior
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.Message
import io.sentry.protocol.SentryException
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import org.elderel.app.BuildConfig
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.RemoteImageHttpException
import org.elderel.app.session.SignInCancelled

object AppMonitoring : ErrorReporter {
    fun start(context: Context, environment: String, dsn: String) {
        // Detects whether the app runs under instrumentation tests.
        val instrumented = runCatching {
            Class.forName("androidx.test.platform.app.InstrumentationRegistry")
        }.isSuccess
        // A null configuration leaves Sentry uninitialised, so capture later returns early.
        val configuration = MonitoringConfiguration.parse(environment, dsn, instrumented) ?: return
        SentryAndroid.init(context) { options -> configure(options, configuration) }
    }

    /**
     * Turns off tracing, profiling, breadcrumbs, screenshots, ANR and native crash reporting, and
     * collection of user, cookie, header, body and query data.
     */
    internal fun configure(options: SentryAndroidOptions, configuration: MonitoringConfiguration) {
        options.dsn = configuration.dsn
        options.environment = configuration.environment
        options.release =
            "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
        options.dist = BuildConfig.VERSION_CODE.toString()

        options.dataCollection.apply {
            setUserInfo(false)
            setCookies(KeyValueCollectionBehavior.off())
            setUrlQueryParams(KeyValueCollectionBehavior.off())
            httpHeaders.setRequest(KeyValueCollectionBehavior.off())
            httpHeaders.setResponse(KeyValueCollectionBehavior.off())
            setHttpBodies(emptySet())
            setFilePaths(false)
            setDatabaseQueryData(false)
        }
        options.isAttachServerName = false
        options.isAttachStacktrace = false
        options.isAttachThreads = false
        options.isEnableAutoSessionTracking = false

        options.tracesSampleRate = null
        options.profilesSampleRate = null
        options.setProfileSessionSampleRate(0.0)
        options.isEnableAppStartProfiling = false
        options.isEnableAutoActivityLifecycleTracing = false
        options.isEnableUserInteractionTracing = false
        options.isEnableFramesTracking = false
        options.isEnableScreenTracking = false
        options.isEnableAutoTraceIdGeneration = false

        options.isEnableActivityLifecycleBreadcrumbs = false
        options.isEnableAppLifecycleBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbs = false
        options.isEnableAppComponentBreadcrumbs = false
        options.isEnableNetworkEventBreadcrumbs = false
        options.isEnableUserInteractionBreadcrumbs = false
        options.maxBreadcrumbs = 0

        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isAnrEnabled = false
        options.isReportHistoricalAnrs = false
        options.isEnableNdk = false
        options.isTombstoneEnabled = false
        options.isEnableScopeSync = false
        options.isSendClientReports = false
        options.logs.isEnabled = false
        options.metrics.isEnabled = false
        options.sessionReplay.sessionSampleRate = 0.0
        options.sessionReplay.onErrorSampleRate = 0.0
        options.maxCacheItems = 30

        // Events without the operation context, which event() always sets, lose their message and
        // have each exception value replaced by its type, so free-form exception text is not sent.
        options.setBeforeSend { event, _ ->
            event.user = null
            event.contexts.device?.id = null
            event.request = null
            event.breadcrumbs = null
            event.extras = null
            if (event.contexts["operation"] == null) {
                event.message = null
                event.exceptions?.forEach { it.value = it.type }
            }
            event
        }
    }

    override fun capture(error: Throwable, operation: String, context: Map<String, Any>) {
        if (!Sentry.isEnabled() || isCancellation(error)) return
        Sentry.captureEvent(event(error, operation, context))
    }

    fun capture(error: Throwable, operation: String) = capture(error, operation, emptyMap())

    internal fun isCancellation(error: Throwable): Boolean =
        error is CancellationException ||
            error is SignInCancelled ||
            error is GetCredentialCancellationException

    internal fun event(
        error: Throwable,
        operation: String,
        context: Map<String, Any> = emptyMap()
    ): SentryEvent {
        // UNAUTHORIZED without a status code is reported as unauthorized and with one as http;
        // other throwables fall back to their class name.
        val failure = when (error) {
            is ApiException -> when (error.code) {
                ApiErrorCode.HTTP_STATUS -> "http"
                ApiErrorCode.UNAUTHORIZED ->
                    if (error.statusCode == null) "unauthorized" else "http"
                ApiErrorCode.INVALID_URL -> "invalid_url"
                ApiErrorCode.INVALID_RESPONSE -> "invalid_response"
                ApiErrorCode.MISSING_IDENTITY_TOKEN -> "missing_identity_token"
            }
            is RemoteImageHttpException -> "http"
            is IOException -> "network"
            else -> error.javaClass.name
        }
        val statusCode = errorCode(error)
        // Only allow-listed keys survive; name, failure, domain and code are not in the list, so
        // the caller cannot supply them and this method sets them itself.
        val safeContext = context.filterKeys { it in contextKeys }.toMutableMap()
        val status = statusCode?.let { " ($it)" }.orEmpty()
        // A missing, empty or non-String host adds nothing to the message.
        val host = (safeContext["host"] as? String)?.takeIf(String::isNotEmpty)
            ?.let { " on $it" }.orEmpty()
        // For operation load, an ApiException with HTTP_STATUS, status 404 and context host h
        // gives "load failed: http (404) on h".
        val message = "$operation failed: $failure$status$host"
        safeContext["name"] = operation
        safeContext["failure"] = failure
        safeContext["domain"] = error.javaClass.name
        statusCode?.let { safeContext["code"] = it }
        // The key is added only when the error has at least one cause.
        underlyingErrors(error).takeIf(List<Map<String, Any>>::isNotEmpty)
            ?.let { safeContext["underlying_errors"] = it }

        return SentryEvent().apply {
            level = SentryLevel.ERROR
            this.message = Message().apply { formatted = message }
            exceptions = listOf(
                SentryException().apply {
                    type = operation
                    value = message
                }
            )
            // This context key is what beforeSend checks before keeping the message.
            contexts["operation"] = safeContext
        }
    }

    fun apiContext(baseUrl: String, path: String, method: String): Map<String, Any> {
        // The query is dropped and any segment with a digit or other non-letter character becomes
        // :id, so /v1/posts/42?x=1 yields :id/posts/:id.
        val route = path.substringBefore('?').split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment ->
                if (segment.all { it in 'a'..'z' || it in 'A'..'Z' || it == '_' }) {
                    segment
                } else {
                    ":id"
                }
            }
        // An unparsable URL or one without a host gives an empty host.
        val host = runCatching { URI(baseUrl).host }.getOrNull().orEmpty()
        return mapOf("host" to host, "route" to route, "method" to method)
    }

    private fun underlyingErrors(error: Throwable): List<Map<String, Any>> {
        var current = error
        return buildList {
            // Walks at most three causes; once a cause is null, return@repeat skips each remaining
            // iteration because current no longer changes.
            repeat(3) {
                current = current.cause ?: return@repeat
                add(
                    buildMap {
                        put("domain", current.javaClass.name)
                        errorCode(current)?.let { put("code", it) }
                    }
                )
            }
        }
    }

    /**
     * Status codes come from the app's two exception types and the Google Play services
     * ApiException; other errors have none.
     */
    private fun errorCode(error: Throwable): Int? = when (error) {
        is ApiException -> error.statusCode
        is RemoteImageHttpException -> error.statusCode
        is com.google.android.gms.common.api.ApiException -> error.statusCode
        else -> null
    }

    private val contextKeys = setOf(
        "host", "route", "method", "provider", "attempt", "will_retry"
    )
}
