package app.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Interface advertising that implementing classes are scoped to a
 * coroutine scope that can be cancelled when they are disposed.
 */
interface ScopedDisposable: CoroutineScope {

	/**
	 * Cancels the coroutine context of this scope.
	 */
	fun disposeDefault() {
		// Cancelling the context cancels every coroutine launched in this scope, and the scope
		// cannot launch new ones afterwards.
		coroutineContext.cancel()
	}
}
