package app.reflect

/**
 * Casts the given [value] to this class if the [value] is an instance of this class, or throws an exception otherwise.
 *
 * @throws ClassCastException if the given [value] is not an instance of this class.
 */
fun <T : Any> ReflectClass<T>.cast(value: Any?): T {
	// The isInstance check must come first, because with an erased T the unchecked cast below
	// would not throw.
	if (!isInstance(value)) throw ClassCastException("Value cannot be cast to $simpleName")
	return value as T
}
