/*
 * Every 15 minutes, through WorkManager, this worker reads the stored session and continues only
 * when the role is "musteri" and the token is non-blank. It then puts the token in TokenHolder,
 * fetches the customer activities and passes a successful result to Notifier.checkMusteriStatuses.
 * The schedule and cancel methods both address the same unique work name, so they act on a single
 * periodic job.
 */
package com.example.atakasistans.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.data.remote.TokenHolder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.firstOrNull

/**
 * Müşteri aktivitelerini periyodik (≈15 dk) kontrol eden arka plan işçisi.
 * Yalnız müşteri rolünde çalışır; oturum yoksa sessiz geçer, hata olursa yeniden dener.
 */
class MusteriBildirimWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            // Runs before sessionStore and repository are read, because the worker can run in a
            // process where no screen has started.
            ServiceLocator.init(applicationContext)
            // firstOrNull takes only the first emitted session and stops collecting, so the worker
            // does not keep listening to the flow.
            val session = ServiceLocator.sessionStore.session.firstOrNull()
            val token = session?.token
            // A null session fails the role check, so a missing session also ends in a silent
            // success rather than a retry.
            if (session?.role != "musteri" || token.isNullOrBlank()) {
                return Result.success() // müşteri değil / oturum yok → sessiz
            }
            TokenHolder.token = session.token
            when (val r = ServiceLocator.repository.musteriAktiviteler()) {
                is ApiResult.Success -> Notifier.checkMusteriStatuses(applicationContext, r.data)
                else -> {} // ağ/oturum hatasında bir sonraki periyotta yeniden dener
            }
            Result.success()
        } catch (_: Exception) {
            // Only thrown exceptions lead to a retry with WorkManager backoff; a non-success
            // ApiResult still returns success and waits for the next period.
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_NAME = "atak_musteri_bildirim"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                MusteriBildirimWorker::class.java, 15, TimeUnit.MINUTES
            ).build()
            // With KEEP, an already enqueued job under this name is left untouched, so calling
            // schedule repeatedly does not restart its 15-minute period.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}
