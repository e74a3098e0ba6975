/*
 * Holds the more-games link settings: a flag, a market scheme search URI and a browser URL, each
 * with a default.
 */
package com.veldenix.connect4fourinarowfourinaline.service.config

class LinksConfig(

	val  isUseMoreGamesInnerMarket: Boolean = false,

	val uriMoreGamesInnerMarket: String = "market://search?q=pub:Sample+Publisher",

	val uriMoreGamesBrowser: String ="https://play.google.com/store/apps/dev?id=0000000000000000000"

)
