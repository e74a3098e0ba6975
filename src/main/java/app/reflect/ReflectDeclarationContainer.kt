package app.reflect

/**
 * An entity that holds declarations, such as a class: kotlin.reflect's own type.
 */
typealias ReflectDeclarationContainer = kotlin.reflect.KDeclarationContainer
