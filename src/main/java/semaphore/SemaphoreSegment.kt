/*
 * A segment holds a fixed number of atomic slots, sized from Semaphore.segmentSize, in a chain of
 * segments linked to a previous one. Cancelling a slot overwrites it with the taken marker, then
 * calls cleanPrev.
 */
package semaphore

import kotlin.coroutines.CoroutineContext
import concurrent.Segment
import java.util.concurrent.atomic.AtomicReferenceArray

internal class SemaphoreSegment(
    id: Long,
    prev: SemaphoreSegment?,
    pointers: Int
) : Segment<SemaphoreSegment>(id, prev, pointers) {
    override val segmentSize: Int get() = Semaphore.segmentSize
    val slots = AtomicReferenceArray<Any?>(segmentSize)

    override fun cancel(index: Int, cause: Throwable?, context: CoroutineContext) {
        val taken = Semaphore.takenSymbol
        // The slot is overwritten unconditionally, whatever it held before.
        slots[index] = taken
        cleanPrev()
    }

    override fun toString(): String = "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"
}
