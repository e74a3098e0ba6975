package app.reflect

import kotlin.reflect.KAnnotatedElement

/**
 * Describes a type, such as the return type of a [CallableReflection].
 */
interface ReflectType : KAnnotatedElement {
}
