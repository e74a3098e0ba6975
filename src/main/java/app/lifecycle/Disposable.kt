package app.lifecycle

/**
 * Interface advertising that implementing classes can dispose
 * resources.
 */
interface Disposable {

	/**
	 * Disposes the resources of an entity.
	 */
	fun dispose()
}
