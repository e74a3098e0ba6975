/*
 * Holds general settings with defaults: two parental control flags, the round cycle for
 * full-screen ads, and the consent dialog flag.
 */
package com.veldenix.connect4fourinarowfourinaline.service.config

class GeneralConfig(

	val isParentalControl: Boolean = true,

	val isParentalControlStrongModeration: Boolean = true,

	val showFullScreenAdDuringGameRoundCycle: Int = 3,

	val isConsentDialogUMP: Boolean = true

)
