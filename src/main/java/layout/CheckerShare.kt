package layout

import app.game.Lang
import app.game.packageName

/**
 * The invitation shared from the online rooms: a line in the current language and the game's
 * store page. The text keeps reading order, since the app it goes to lays it out itself.
 */
object CheckerShare {
    /**
     * The link is built from the running app's package name, so it always points at the store page
     * of the build that shares it.
     */
    fun getShareText(): String =
        Lang.getRawString("share_play_online") + "\nhttps://play.google.com/store/apps/details?id=" + packageName
}
