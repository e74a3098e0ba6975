package app.event

import app.ads2.UserProfile

/**
 * Implemented by the activity: the user data ads are targeted with.
 */
interface AdUserDeviceDataBinder {
    /**
     * The activity supplies this value, and the ads side reads it.
     */
    val deviceData: UserProfile
}
