package app.reflect

/**
 * An element that can carry annotations: kotlin.reflect's own type.
 */
typealias ReflectAnnotated = kotlin.reflect.KAnnotatedElement
