package app.reflect

/**
 * Base interface for reflected properties, such as [ReflectProperty0], [ReflectProperty2] and
 * [ReflectMutableProperty].
 *
 * @param V the type of the property value.
 */
interface ReflectProperty<out V> : CallableReflection<V> {
	/**
	* `true` if this property is `const`.
	*/
	val isConst: Boolean

	/**
	 * `true` if this property is `lateinit`.
	 */
	val isLateinit: Boolean

	/**
	 * Base interface for getter accessors of this property.
	 */
	interface Accessor<out V> : ReflectFunction<V>
}
