package app.reflect

/**
 * Represents visibility of a declaration.
 */
enum class Visibility {
	/**
	 * Visible everywhere.
	 */
	PUBLIC,

	/**
	 * Visible only in derived classes.
	 */
	PROTECTED,

	/**
	 * Visible only in the same module.
	 */
	INTERNAL,

	/**
	 * Visible only in the same class.
	 */
	PRIVATE
}
