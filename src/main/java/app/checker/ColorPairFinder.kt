/*
 * Looks up the size of the unlocked checker set matching both colours, logging the error and
 * returning 0 when none matches.
 */
package app.checker

import app.debug.AppLog
import app.game.GameSettings
import app.game.PieceColor

fun findPairValue(xColor : PieceColor, oColor : PieceColor): Int
{
    return try
    {
        GameSettings.unlockedCheckerSets.entries.firstNotNullOf { entry ->
            entry.value.size.takeIf { entry.value.xColor == xColor && entry.value.oColor == oColor }
        }
    }
    catch (e : NoSuchElementException)
    {
        AppLog.reportError(e)
        0
    }
}
