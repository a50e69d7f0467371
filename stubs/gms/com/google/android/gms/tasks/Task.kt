/*
 * Stand-in for Google Play services' Task API (play-services-tasks): a task that is already
 * complete, with only the members the app calls.
 */
package com.google.android.gms.tasks

class Task<T>(private val result: T, private val error: Exception?) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        if (error == null) listener(result)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        error?.let(listener)
        return this
    }
}

class CancellationToken

class CancellationTokenSource {
    val token = CancellationToken()
    fun cancel() {}
}
