package app.advertising

import app.init.InitState

/**
 * Receives the remote config's values. The JSON strings are the configs of the game's handlers;
 * a null string means the value is missing.
 */
interface AdCallback {
    fun onRewardJson(jsonString: String?)

    fun onPurchaseJson(jsonString: String?)

    fun onSaveData(jsonString: String?)

    fun onStateChanged(state: InitState?)

    fun onRecommend(isPlayEnabled: Boolean)

    /**
     * Not nullable, unlike the JSON values, so the ad sources always arrive as a string.
     */
    fun onAdSources(stringifiedAdSources: String)

    fun onStatsJson(jsonString: String?)
}
