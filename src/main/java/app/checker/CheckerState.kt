package app.checker

import app.ads.ResourcesManager
import app.game.Lang
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label

/**
 * The status line of a game scene (the logic classes also call it ResultBanner and
 * CheckerManager): whose turn it is, the result of a round and the online turn countdown.
 * GameScene hands over its label with attach(); without a label (how-to) the calls show nothing.
 */
object CheckerState {

    /**
     * Null before attach() or for scenes without a status line; every show call then changes
     * nothing on screen.
     */
    private var label: Label? = null

    // true while the line shows the computer's turn, which unlocking input replaces with the
    // user's turn
    private var compTurnShown = false

    fun attach(statusLabel: Label?) {
        label = statusLabel
        // Otherwise a flag left from the previous scene would make the next unlock show the user's
        // turn.
        compTurnShown = false
    }

    fun getWinMessage(): String = Lang.getString("you_win")

    fun getLoseMessage(): String = Lang.getString("you_lose")

    fun getTieMessage(): String = Lang.getString("tie")

    fun getQuitMessage(isMyTurn: Boolean): String =
        Lang.getString(if (isMyTurn) "your_time_is_up" else "opponent_time_is_up")

    fun showMyTurnStatus() = show(Lang.getString("your_turn"), ResourcesManager.settings.COLOR_GAME_MSG, false)

    fun showOpponentTurnStatus() = show(Lang.getString("opponent_turn"), ResourcesManager.settings.COLOR_GAME_MSG_COMP_TURN, false)

    /**
     * Urgent messages (the last seconds of a turn) take the warning colour.
     */
    fun showStatusMessage(text: String, isUrgent: Boolean) = show(
        text,
        if (isUrgent) ResourcesManager.settings.COLOR_GAME_MSG_TXT_STATUS_WARNING else ResourcesManager.settings.COLOR_GAME_MSG,
        false
    )

    fun showWinStatus() = show(getWinMessage(), ResourcesManager.settings.winColor, true)

    fun showLoseStatus() = show(getLoseMessage(), ResourcesManager.settings.loseColor, true)

    fun showTieStatus() = show(getTieMessage(), ResourcesManager.settings.tieColor, true)

    fun resetStatus() {
        compTurnShown = false
        label?.let {
            it.clearActions()
            // A pulse stopped midway can leave the label at alpha 0.4.
            it.color.a = 1f
            it.setText("")
        }
    }

    // Two players on one device: player 1 holds the side chosen in the settings.

    fun showDraw() = showTieStatus()

    fun showWinner(isFirstPlayer: Boolean) =
        show(Lang.getString(if (isFirstPlayer) "player_1_wins" else "player_2_wins"), ResourcesManager.settings.winColor, true)

    fun showFirstMove(isSecondPlayer: Boolean) =
        show(Lang.getString(if (isSecondPlayer) "player_2_turn" else "player_1_turn"), ResourcesManager.settings.COLOR_GAME_MSG, false)

    // Against the computer.

    fun showWinAnimation() = showWinStatus()

    fun showLoseAnimation() = showLoseStatus()

    fun showTieAnimation() = showTieStatus()

    fun showUserTurn() = showMyTurnStatus()

    fun resetAnimation() = resetStatus()

    /**
     * Locked while the computer moves; unlocking hands the turn back to the user unless a round
     * result has replaced the computer's turn in the meantime.
     */
    fun setInputLocked(locked: Boolean) {
        if (locked) {
            showOpponentTurnStatus()
            // Set after showOpponentTurnStatus(), because show() clears the flag.
            compTurnShown = true
        } else if (compTurnShown) {
            showMyTurnStatus()
        }
    }

    /**
     * Results pulse until the next status replaces them.
     */
    private fun show(text: String, colorHex: String, pulse: Boolean) {
        // Any new status, a round result included, clears the flag, so a later unlock leaves that
        // status on screen.
        compTurnShown = false
        val statusLabel = label ?: return
        statusLabel.clearActions()
        statusLabel.setText(text)
        // A six-digit hex colour sets alpha to 1, undoing any fade from a stopped pulse.
        statusLabel.color = Color.valueOf(colorHex)
        // Fades to 0.4 in 0.5 s and back in 0.5 s, one pulse per second.
        if (pulse) statusLabel.addAction(
            Actions.forever(Actions.sequence(Actions.alpha(0.4f, 0.5f), Actions.alpha(1f, 0.5f)))
        )
    }
}
