package app.ads2

/**
 * ConsentInfo is a read-only container for consent related data.
 */
class ConsentInfo(
	val age: Int,
	private val underage: Boolean,
	val laws: Set<Regulation>?,
	val consentState: ConsentState) {

	/**
	 * This exposes the private underage flag read-only, and the flag is never derived from age.
	 */
	val isUnderAgeOfConsent: Boolean
		get() = underage

	/**
	 * The output reports underage under the same name as the public property.
	 */
	override fun toString(): String =
		"{ " +
				"age: $age, " +
				"isUnderAgeOfConsent: $underage, " +
				"laws: $laws, " +
				"consentState: $consentState" +
				"}"
}
