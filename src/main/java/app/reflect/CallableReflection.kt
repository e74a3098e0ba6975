package app.reflect

import kotlin.reflect.KAnnotatedElement

/**
 * Base interface for reflection objects that can be called, such as
 * [ReflectFunction] and [ReflectProperty].
 *
 * @param R the return type of the callable.
 */
interface CallableReflection<out R> : KAnnotatedElement {

	/**
	 * Calls the callable with the specified list [args] of arguments.
	 */
	fun call(vararg args: Any?): R


	/**
	 * Calls the callable with the specified arguments map [args].
	 */
	fun callBy(args: Map<Any, Any?>): R

	/**
	 * A list of all parameters of the callable.
	 */
	val parameters: List<Any>

	/**
	 * Return type of the callable.
	 */
	val returnType: ReflectType

	/**
	 * A list of all type parameters declared for the callable.
	 */
	val typeParameters: List<Any>

	/**
	 * The visibility of the callable.
	 */
	val visibility: Visibility?

	/**
	 * Returns `true` if the callable is abstract.
	 */
	val isAbstract: Boolean

	/**
	 * Returns `true` if the callable is final.
	 */
	val isFinal: Boolean

	/**
	 * Returns `true` if the callable is open.
	 */
	val isOpen: Boolean

	/**
	 * Returns `true` if the callable is suspend.
	 */
	val isSuspend: Boolean
}
