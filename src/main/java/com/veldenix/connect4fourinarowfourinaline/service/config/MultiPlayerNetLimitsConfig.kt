/*
 * Holds multiplayer limit settings; the room lifespan, disabled regions and time period default to
 * null, and the game and minute counts default to 0.
 */
package com.veldenix.connect4fourinarowfourinaline.service.config

import app.settings.TimePeriod

class MultiPlayerNetLimitsConfig(

        val isEnabled: Boolean = true,

        val createdRoomLifespanMinutes: Int? = null,

        val disabledRegions: Array<String>? = null,

        val maxPlayedGames: Int = 0,

        val maxPlayedMinutes: Int = 0,
		
        val maxTimePeriod: TimePeriod? = null

) {

    /**
     * Leaves out createdRoomLifespanMinutes, and prints the array by its identity string rather
     * than its region codes.
     */
    override fun toString(): String {
        return "{" +
				" isEnabled=" + isEnabled +
				", disabledRegions=" + disabledRegions?.toString() +
				", maxPlayedGames=" + maxPlayedGames +
				", maxPlayedMinutes=" + maxPlayedMinutes +
				", maxTimePeriod=" + maxTimePeriod +
				" }"
    }

}
