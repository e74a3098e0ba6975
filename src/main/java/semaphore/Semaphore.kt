package semaphore

/**
 * What the semaphore's segments share: how many slots each holds, and the marker that a taken or
 * cancelled slot is given.
 */
internal object Semaphore {
    /**
     * Every segment holds exactly this many slots.
     */
    val segmentSize: Int = 16
    /**
     * This marker is compared by identity, and a fresh Any() equals nothing else.
     */
    val takenSymbol: Any = Any()
}
