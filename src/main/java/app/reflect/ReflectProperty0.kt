package app.reflect

/**
 * A reflection to a property with no arguments, i.e. a property that is not an extension and is declared
 * without receiver(s) at all.
 * This interface has a single get method that fetches a value of the property with the same signature as this property has.
 *
 * @param V the type of the property.
 */
interface ReflectProperty0<out V> : ReflectProperty<V>, Function0<V> {
	/**
	 * The delegate of this property.
	 */
	val delegate: Any?

	/**
	 * Returns the value of the property.
	 */
	fun get(): V

	/**
	 * Returns the getter of this property.
	 */
	val getter: Getter<V>

	/**
	 * Getter of this property: a function with no arguments that returns the property value.
	 *
	 * @param V the type of the property.
	 */
	interface Getter<out V> : ReflectProperty.Accessor<V>, Function0<V>
}
