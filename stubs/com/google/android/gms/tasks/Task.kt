// Stand-in for Google Play services' Task, which is served only as an AAR: a small task that is
// complete when it is made, so its listeners run at once on the caller's thread.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

/**
 * Unlike the Play services Task, this one has no completion, continuation or cancellation calls.
 */
class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(l: OnSuccessListener<T>): Task<T> {
        if (error == null) l.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(l: OnFailureListener): Task<T> {
        error?.let { l.onFailure(it) }
        return this
    }

    companion object {
        /** Runs [work] now: its value completes the task, or what it throws fails it. */
        fun <T> of(work: () -> T): Task<T> =
            try { Task(work(), null) } catch (e: Exception) { Task(null, e) }
    }
}
