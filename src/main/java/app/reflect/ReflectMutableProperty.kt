package app.reflect

/**
 * A reflection to a mutable (a `var` declared in Kotlin) property with no arguments, that is, a reflection to a property
 * with a `getter` and a `setter`. It allows to get and set the property value.
 *
 * @param V the type of the property.
 */
interface ReflectMutableProperty<V> : ReflectProperty0<V>, ReflectProperty<V> {
	/**
	 * Returns the setter of this mutable property.
	 */
	val setter: Setter<V>

	/**
	 * Setter of this property: a function that takes the new value and returns [Unit].
	 *
	 * @param V the type of the property.
	 */
	interface Setter<V> : ReflectSimpleFunction<V>, Function1<V, Unit>

	/**
	 * Sets the value of the property.
	 */
	fun set(value: V)
}
