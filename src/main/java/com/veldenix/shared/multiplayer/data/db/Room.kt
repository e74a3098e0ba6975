package com.veldenix.shared.multiplayer.data.db

import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.Status

/**
 * A room as the server lists it: its key, the creator's name and side, the match settings (rounds,
 * turn timeout in seconds) and its status.
 */
class Room(
    @JvmField var serverKey: String = "",
    @JvmField var playerCreatorDisplayName: String = "",
    @JvmField var playerCreatorSeed: Seed = Seed.CROSS,
    @JvmField var totalRounds: Int = 0,
    @JvmField var turnTimeout: Int = 0,
    @JvmField var status: Status = Status.WAITING
) {
    /**
     * A field-by-field copy whose vars can change without touching the listed room.
     */
    fun copy(): Room = Room(serverKey, playerCreatorDisplayName, playerCreatorSeed, totalRounds, turnTimeout, status)

    override fun toString(): String =
        "Room(key=$serverKey, creator=$playerCreatorDisplayName, seed=$playerCreatorSeed, " +
            "rounds=$totalRounds, timeout=$turnTimeout, status=$status)"
}
