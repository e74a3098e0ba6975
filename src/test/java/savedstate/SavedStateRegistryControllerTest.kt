/*
 * Checks that a SavedStateRegistryController saves a provider's Bundle and that a new owner
 * restores it. Owner supplies a lifecycle fixed at INITIALIZED that ignores observers. That is a
 * state in which the controller accepts performRestore.
 */
package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateRegistryControllerTest {
    private class Owner : SavedStateRegistryOwner {
        val controller = SavedStateRegistryController.create(this)
        override val lifecycle = object : Lifecycle() {
            override val currentState = State.INITIALIZED
            override fun addObserver(observer: LifecycleObserver) {}
            override fun removeObserver(observer: LifecycleObserver) {}
        }
        override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry
    }

    @Test
    fun savesAndRestoresABundle() {
        val first = Owner()
        // Restore must run before the registry is used; null means nothing was saved.
        first.controller.performRestore(null)
        first.savedStateRegistry.registerSavedStateProvider("board") { Bundle().apply { putInt("size", 7) } }
        val saved = Bundle()
        first.controller.performSave(saved)

        val second = Owner()
        second.controller.performRestore(saved)
        // consumeRestoredStateForKey returns the board Bundle; !! fails the test if it is missing.
        assertEquals(7, second.savedStateRegistry.consumeRestoredStateForKey("board")!!.getInt("size"))
    }
}
