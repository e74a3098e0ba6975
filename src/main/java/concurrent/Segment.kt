package concurrent

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/**
 * A block of slots in a linked list of segments, with its id and a link back to the segment
 * before it. [pointers] is the count of references that the list starts it with.
 */
abstract class Segment<S : Segment<S>>(val id: Long, prev: S?, pointers: Int) {
    private val prevRef = AtomicReference(prev)

    /**
     * The number of slots in this segment.
     */
    abstract val segmentSize: Int

    /**
     * Called when the waiter in slot [index] is cancelled.
     */
    abstract fun cancel(index: Int, cause: Throwable?, context: CoroutineContext)

    /**
     * Drops the link to the previous segment, so it can be collected.
     */
    fun cleanPrev() {
        // lazySet skips the full fence, so another thread may still see the old link for a while.
        prevRef.lazySet(null)
    }
}
