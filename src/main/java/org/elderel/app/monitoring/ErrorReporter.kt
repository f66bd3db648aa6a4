/*
 * Failure-reporting contract that AppMonitoring implements, taking an operation name and context.
 */
package org.elderel.app.monitoring

interface ErrorReporter {
    fun capture(error: Throwable, operation: String, context: Map<String, Any>)
}
