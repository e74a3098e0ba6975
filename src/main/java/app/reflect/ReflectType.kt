package app.reflect

/**
 * Describes a type, such as the return type of a [CallableReflection].
 */
interface ReflectType : ReflectAnnotated {
}
