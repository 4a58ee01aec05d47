// Local stand-in for Firebase task plumbing: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [block] on the main thread after the caller returns. */
internal fun postToMain(block: () -> Unit) {
    mainHandler.post(block)
}

/**
 * A real [Task] that runs [work] on the main thread after the caller returns, so listeners added
 * right after the call still fire. An exception thrown by [work] fails the task.
 */
internal fun <T> completeLater(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    postToMain {
        val result = try { work() } catch (e: Exception) { source.setException(e); return@postToMain }
        source.setResult(result)
    }
    return source.task
}
