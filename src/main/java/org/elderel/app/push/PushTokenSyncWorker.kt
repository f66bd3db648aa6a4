/*
 * Schedules and runs a background sync of the push token through WorkManager. enqueue registers a
 * single named one-off job that needs a network connection. doWork passes the push runtime's
 * token-change call to reconcilePushToken and turns the outcome into a WorkManager result. When no
 * push runtime is available, the job ends as a success and does nothing.
 */
package org.elderel.app.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class PushTokenSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val runtime = AndroidPushRuntime.get(applicationContext) ?: return Result.success()
        // SESSION_EXPIRED counts as success, so WorkManager stops trying when there is no session
        // to sync for. RETRY hands rescheduling to the backoff set in enqueue.
        return when (reconcilePushToken { runtime.coordinator.tokenChanged() }) {
            PushSyncOutcome.SUCCESS,
            PushSyncOutcome.SESSION_EXPIRED -> Result.success()
            PushSyncOutcome.RETRY -> Result.retry()
            PushSyncOutcome.FAILURE -> Result.failure()
        }
    }

    companion object {
        fun enqueue(context: Context) {
            // Exponential backoff starts at 30 seconds and applies only when doWork returns retry.
            val request = OneTimeWorkRequest.Builder(PushTokenSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE under one unique name means a newer token change supersedes a pending or
            // running sync instead of queuing a second one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "push-token-sync",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
