@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Class - holder of the {@link SavedStateRegistry} instance to delegate its saving and restoring
 *
 * <p>Use {@link #create} to instantiate an object of this class
 */
class SavedStateRegistryController private constructor(
    private val owner: SavedStateRegistryOwner) {

    private val _savedStateRegistry = SavedStateRegistry()

    /**
     * The `SavedStateRegistry` managed by this controller.
     */
    val savedStateRegistry: SavedStateRegistry
        get() = _savedStateRegistry

    /**
     * This method must be called during the [Lifecycle.State.INITIALIZED] state
     * of the owner.
     */
    fun performAttach() {
        // Attach is only legal before the owner leaves INITIALIZED; later calls fail the check.
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        // The Recreator observer must be registered before the registry attaches, so recreation
        // hooks run on the same lifecycle.
        lifecycle.addObserver(Recreator(owner))
        _savedStateRegistry.performAttach(lifecycle)
        // Marks attach as done so performRestore does not attach a second time.
        attached = true
    }

    /**
     * This method must be called before the owner reaches the [Lifecycle.State.STARTED] state.
     */
    fun performRestore(savedState: Bundle?) {
        // Attaches lazily when the owner never called performAttach, so restore always runs on an
        // attached registry.
        if (!attached) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Restoring after STARTED is rejected because consumers may already have read their state.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        _savedStateRegistry.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        _savedStateRegistry.performSave(outBundle)
    }

    /**
     * Set only by performAttach.
     */
    private var attached = false

    companion object {
        /**
         * Instantiate a new `SavedStateRegistryController`.
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRegistryController {
            return SavedStateRegistryController(owner)
        }
    }
}
