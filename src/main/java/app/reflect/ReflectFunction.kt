package app.reflect

/**
 * A reflection to an existing function.
 *
 * @param R the return type of the function.
 */
interface ReflectFunction<out R> : CallableReflection<R>, Function<R> {

	/**
	 * `true` if this function is `external`.
	 */
	val isExternal: Boolean

	/**
	 * `true` if this function has `infix` modifier.
	 */
	val isInfix: Boolean

	/**
	 * `true` if this function has `inline` modifier.
	 */
	val isInline: Boolean

	/**
	 * `true` if this function has `operator` modifier.
	 */
	val isOperator: Boolean


	/**
	* `true` if this function has `suspend` modifier.
	*/
	override val isSuspend: Boolean
}
