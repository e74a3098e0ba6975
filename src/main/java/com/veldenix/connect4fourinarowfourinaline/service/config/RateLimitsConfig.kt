/*
 * Holds settings for showing the rate-application prompt; only the main-menu icon flag can be
 * changed after construction.
 */
package com.veldenix.connect4fourinarowfourinaline.service.config

/***
 * Rate Application Showing Configs
 */
class RateLimitsConfig(

	val isEnabled: Boolean = true,

	var isShowIconInMainMenu: Boolean = true,

	val disabledRegions: Array<String>? = null

){

	/**
	 * Omits isShowIconInMainMenu; disabledRegions prints as the array's identity string or null.
	 */
	override fun toString(): String {
		return "{" +
			" isEnabled=" + isEnabled +
			", disabledRegions=" + disabledRegions +
			" }"
	}

}
