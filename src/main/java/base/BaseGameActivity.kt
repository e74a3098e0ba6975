package base

import android.view.View
import app.ads2.UserProfile
import app.event.AdUserDeviceDataBinder
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

/**
 * The libGDX activity the game runs in. It hands the ad library the user and device data that
 * ads are targeted with, built by the subclass.
 */
abstract class BaseGameActivity : AndroidApplication(), AdUserDeviceDataBinder {

    /**
     * The user and device data for ad targeting, built from the current settings.
     */
    abstract fun createUserProfile(): UserProfile

    /**
     * A new profile on every read, so it reflects the settings at that moment.
     */
    override val deviceData: UserProfile
        get() = createUserProfile()

    /**
     * Starts libGDX with the listener and returns the view it draws in, for the subclass's layout.
     */
    fun createGameView(listener: ApplicationListener, config: AndroidApplicationConfiguration): View? {
        // Call it once, from onCreate; the returned view still has to be added to a layout.
        return initializeForView(listener, config)
    }
}
