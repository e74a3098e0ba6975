package app.reflect

/**
 * A reflection to a property with two arguments, i.e. a member extension property that is declared with two receivers.
 * This interface has the same invoke signature as the getter of this property has. 
 *
 * @param D the type of the first receiver of the property.
 * @param E the type of the second receiver of the property.
 * @param V the type of the property.
 */
interface ReflectProperty2<D, E, out V> : ReflectProperty<V>, Function2<D, E, V> {
	/**
	 * Returns the getter of this property.
	 */
	val getter: Accessor2<D, E, V>

	/**
	 * Accessor of this property is a function with two arguments.
	 * When the property is called like a function, the [invoke] method of this object is effectively used.
	 * It takes the property's receivers and returns the property value.
	 *
	 * @param D the type of the first receiver of the property.
	 * @param E the type of the second receiver of the property.
	 * @param V the type of the property.
	 */
	interface Accessor2<D, E, out V> : ReflectProperty.Accessor<V>, Function2<D, E, V>

	/**
	 * Returns the value of the property for the given pair of receivers.
	 */
	fun get(receiver1: D, receiver2: E): V
}
