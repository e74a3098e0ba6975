package app.reflect

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KDeclarationContainer

/**
 * Represents a class.
 */
interface ReflectClass<T: Any> : KDeclarationContainer, KAnnotatedElement {

	/**
	 * Returns the simple name of the class.
	 */
	val simpleName: String

	/**
	 * Returns the qualified name of the class, or `null` if the class does not have one.
	 */
	val qualifiedName: String?

	/**
	 * Checks whether the given value is an instance of this class.
	 */
	fun isInstance(value: Any?): Boolean
}
