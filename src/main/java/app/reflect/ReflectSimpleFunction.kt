package app.reflect

/**
 * Base interface for reflected functions that return [Unit], such as property setters.
 */
interface ReflectSimpleFunction<out V> : ReflectFunction<Unit>
