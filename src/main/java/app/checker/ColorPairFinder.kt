package app.checker

import app.debug.AppLog
import app.game.GameSettings
import app.game.PieceColor

/**
 * Returns the size of the first unlocked set whose colours match both arguments in order; swapped
 * colours don't match.
 */
fun findPairValue(of_x_Color : PieceColor, of_o_color : PieceColor): Int
{
    return try
    {
        GameSettings.unlockedCheckerSets.entries.firstNotNullOf { entry ->
            entry.value.size.takeIf { entry.value.xColor == of_x_Color && entry.value.oColor == of_o_color }
        }
    }
    catch (e : NoSuchElementException)
    {
        AppLog.reportError(e)
        0
    }
}
