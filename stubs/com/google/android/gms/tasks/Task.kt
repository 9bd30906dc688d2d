// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which
// needs Google Play services on the device; only the members that MainActivity calls.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/** A task that is already complete: with [result], or failed with [exception]. */
class Task<TResult> private constructor(private val value: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    val result: TResult?
        get() {
            exception?.let { throw IllegalStateException("Task failed", it) }
            return value
        }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <TResult> of(block: () -> TResult): Task<TResult> =
            try { Task(block(), null) } catch (e: Exception) { Task(null, e) }
    }
}
