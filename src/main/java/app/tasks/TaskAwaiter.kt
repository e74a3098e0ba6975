/*
 * Turns a Task into a suspending call: an already finished task is read at once, and otherwise the
 * coroutine suspends until the completion listener resumes it.
 */
package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T {
    return awaitImpl(null)

}
private suspend fun <T> Task<T>.awaitImpl(source: CancellationTokenSource?): T {
    // A finished task skips suspension; its exception is checked before its cancelled flag.
    if (isComplete) {
        val e = exception
        return if (e == null) {
            if (isCanceled) {
                throw CancellationException("Task $this was cancelled normally.")
            } else {
                result
            }
        } else {
            throw e
        }
    }
    // DirectExecutor runs the listener on the thread that completes the task, so resuming adds no
    // extra dispatch.
    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(
            DirectExecutor,
            OnCompleteListener { task ->
                val e = task.exception
                if (e == null) {
                    if (task.isCanceled) {
                        cont.cancel()
                    } else {
                        cont.resume(task.result)
                    }
                } else {
                    cont.resumeWithException(e)
                }
            })
        // await passes null, so cancelling its coroutine leaves the task itself running.
        source?.let { cst ->
            cont.invokeOnCancellation {
                cst.cancel()
            }
        }
    }
}
