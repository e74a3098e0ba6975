/*
 * Platform helpers that attach a suppressed exception through a Throwable method looked up by
 * reflection and supply the default random source; both methods are open so subclasses can replace
 * them.
 */
package app.platform

import kotlin.random.Random
import app.board.FallbackThreadLocalRandom

internal open class PlatformImplementations {
    private object ReflectionSupport {
        @JvmField
        val addSuppressedMethod =
            Throwable::class.java.methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.size == 1 && it.parameterTypes[0] == Throwable::class.java
            }

        @JvmField
        val getSuppressedMethod =
            Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ReflectionSupport.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun defaultPlatformRandom(): Random = FallbackThreadLocalRandom()
}
