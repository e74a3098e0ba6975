package app.tasks

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskAwaiterTest {
    @Test
    fun awaitReturnsTheResultOrThrowsTheFailure() = runBlocking {
        assertEquals("done", Tasks.forResult("done").await())

        val source = TaskCompletionSource<Int>()
        val pending = async { source.task.await() }
        yield()
        source.setResult(7)
        assertEquals(7, pending.await())

        val failure = IllegalStateException("no")
        val thrown = runCatching { Tasks.forException<Int>(failure).await() }.exceptionOrNull()
        assertSame(failure, thrown)
    }
}
