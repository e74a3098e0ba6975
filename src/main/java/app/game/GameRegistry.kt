package app.game

import app.checker.ColorPair
import settings.GameSetup

object GameRegistry {

    /**
     * The list index becomes the pair id, so the order of GameSetup.pairs() decides which
     * pair is id 0 and starts unlocked.
     */
    fun registerGames() {
        GameSetup.pairs().forEachIndexed { index, pair ->
            val colorMap = GameSetup.colorMap()
            val colorPair = ColorPair(index, pair.first, pair.second)
            // every pair except the first one starts locked
            colorPair.isLocked = colorPair.id != 0
            // Pairs with the same key overwrite earlier ones.
            colorMap[colorPair.key] = colorPair
        }
    }
}
