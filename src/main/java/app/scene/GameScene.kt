package app.scene

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.achievements.GameSession
import app.ads.PremiumCheck
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.SceneManager.SceneType
import app.ads.ServiceManager
import app.ads.SoundManager
import app.ai.BoardState
import app.ai.Cell
import app.ai.GameController
import app.ai.GameLogic
import app.ai.HowToLogic
import app.ai.OnePlayerLogic
import app.ai.OnlineGameLogic
import app.ai.Point
import app.ai.columnAt
import app.ai.getCellFromList
import app.ai.setBoardLocked
import app.ai.setStartAreaLocked
import app.checker.BoardLayout
import app.checker.CheckerState
import app.game.PlayerMode
import app.game.GameSettings
import app.game.Lang
import app.game.PlayerSide
import app.platform.Logger
import app.unlock.PauseDialogScreen
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Pool
import com.badlogic.gdx.utils.Timer
import com.veldenix.shared.corebridge.ServiceResultState
import game.tiles.ColorRect
import game.tiles.PlacementListener
import game.tiles.SeedTile
import game.tiles.StartArrowTile

/**
 * The screen a game is played on: the board under its start area, the scores, the status line,
 * the menu and new-round buttons and, against the computer, hint and undo. The logic running the
 * rounds is picked by the scene type and, for GAME, by the player mode.
 */
open class GameScene(sceneType: SceneType = SceneType.GAME) : BaseScene(sceneType) {

    @JvmField
    protected val logTag = "GameScene"

    /** The stage under the name the logic classes use. */
    @JvmField
    val screen: Stage = stage

    val logic: GameController = when (sceneType) {
        SceneType.ONLINE_GAME -> OnlineGameLogic(this)
        SceneType.HOW_TO -> HowToLogic(this)
        else -> if (GameSettings.playerMode == PlayerMode.ONE_PLAYER) OnePlayerLogic(this) else GameLogic(this)
    }

    protected lateinit var imgMenu: Image
    lateinit var txtScoreX: Label
    lateinit var txtScoreTie: Label
    lateinit var txtScoreO: Label
    lateinit var txtRoundsStatus: Label
    private lateinit var txtStartTimer: Label
    private var imgNewGame: Image? = null
    private var turnMarker: ColorRect? = null
    private var hintTile: ColorRect? = null
    private val bonusButtons = ArrayList<Label>()
    private val adIcons = ArrayList<Image>()
    private var pauseDialog: PauseDialogScreen? = null
    private var paused = false
    private var cellSize = 0f

    init {
        GameSession.gameScene = this
    }

    private class AdIconRemover(private val scene: GameScene) : () -> Unit {
        override fun invoke() {
            scene.removeAdIcons()
        }
    }

    /* ====================== TILE ACTOR POOL ====================== */

    private class TileActorPool(
        capacity: Int,
        private val scene: GameScene
    ) : Pool<SeedTile>(capacity, capacity) {

        override fun newObject(): SeedTile {
            val tile = SeedTile()
            // The listener is fetched from scene.logic once, when the tile is created, and kept
            // for every later reuse.
            val listener: PlacementListener = scene.logic.getRoundListener()
            tile.listener = listener
            BoardState.boardGroup.addActor(tile)
            return tile
        }

        override fun obtain(): SeedTile {
            val tile = super.obtain()
            // Every tile handed out is added to BoardState.boardGroup, whether it was just created
            // or reused.
            BoardState.boardGroup.addActor(tile)
            return tile
        }
    }


    /* ====================== TOUCH FEEDBACK LISTENERS ====================== */

    private class TouchFeedbackListener(
        private val animated: Boolean,
        private val actor: Actor,
        private val playSound: Boolean,
        private val scene: GameScene
    ) : ClickListener() {

        /**
         * Press feedback shrinks to 0.9 over 0.05s and returns to 1 over 0.05s, about 0.1s in
         * total.
         */
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if (animated) actor.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1f, 1f, 0.05f)
                )
            )
            if (playSound) SoundManager.playTapSound()
            // The restart runs on the press itself, not on release. The scale animation and sound
            // only start here.
            scene.restartClicked()
            return false
        }
    }

    /**
     * This matches the listener above except that the press calls onSelectNewGame instead of
     * restartClicked.
     */
    private class TouchFeedbackRestartListener(
        private val animated: Boolean,
        private val actor: Actor,
        private val playSound: Boolean,
        private val scene: GameScene
    ) : ClickListener() {

        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if (animated) actor.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1f, 1f, 0.05f)
                )
            )
            if (playSound) SoundManager.playTapSound()
            scene.onSelectNewGame()
            return false
        }
    }

    /* ====================== SCREEN ====================== */

    override fun show() {
        create()
    }

    /**
     * Builds the scene and starts the first round.
     */
    open fun create() {
        stage.addActor(createBackgroundTable())
        initBoardBackground()
        initScores()
        initStartArea()
        initMenuButtons()
        initTestButton()
        initRoundTimer()
        initStartTimerLabel()
        initGameButtons()
        // bought hint and undo need no rewarded video
        if (PremiumCheck.isHintAndUndoUnlocked()) AdIconRemover(this)()
        logic.setInputEnabled(true)
    }

    /**
     * Shows the pause dialog; its menu row leaves for the main menu, its resume row calls resume().
     */
    override fun pause() {
        if (paused) return
        val dialog = pauseDialog ?: PauseDialogScreen().also {
            it.build { leaveToMainMenu() }
            pauseDialog = it
        }
        // The back key that closes the dialog reaches onBackPressed too; the dialog is still
        // fading out then and stays closed.
        if (dialog.dialogPause.stage != null) return
        paused = true
        dialog.showOnStage(stage)
    }

    override fun resume() {
        if (!paused) return
        paused = false
        // The pause dialog's own resume row has hidden it already.
        if (SceneManager.instance.overlayType == SceneManager.OverlayType.PAUSE_GAME) pauseDialog?.hideDialog()
    }

    override fun hide() {
        (logic as? OnePlayerLogic)?.stopAi()
        Timer.instance().clear()
        CheckerState.attach(null)
        pauseDialog?.dismiss()
    }

    override fun onBackPressed() {
        pause()
    }

    private fun leaveToMainMenu() {
        paused = false
        SceneManager.instance.changeScene(SceneType.MAIN_MENU)
    }

    /* ====================== BOARD ====================== */

    /**
     * Lays the board out for the current board size and fills BoardState: sizes (width =
     * columns, height = rows), cell centres row by row from the top, column centres, the tile
     * pool and the board group with its touch listener. The board picture lies over the
     * checkers, which show through its holes.
     */
    protected fun initBoardBackground() {
        val columns = GameSettings.boardSize.columns
        val rows = GameSettings.boardSize.rows
        // the longer side of BoardLayout's board holds max(columns, rows) cells
        cellSize = maxOf(BoardLayout.getBoardWidth(), BoardLayout.getBoardHeight()) / maxOf(columns, rows)
        val boardWidth = cellSize * columns
        val boardHeight = cellSize * rows
        val boardX = (BoardLayout.REFERENCE_WIDTH - boardWidth) / 2f
        val boardY = BoardLayout.getTopBarTotal()

        BoardState.width = columns
        BoardState.height = rows
        BoardState.tileWidth = BoardLayout.getBoardMargin()
        // centre of the start checker, in board coordinates: SeedTiles fall from there
        BoardState.tileHeight = boardHeight + BoardLayout.getToolbarHeight() + BoardLayout.getToolbarInset() + BoardLayout.getBoardMargin() / 2f
        BoardState.points.clear()
        BoardState.columnWidths.clear()
        BoardState.tilesByName.clear()
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                BoardState.points.add(Point(cellSize * column + cellSize / 2f, boardHeight - cellSize * row - cellSize / 2f))
            }
        }
        for (column in 0 until columns) BoardState.columnWidths.add(cellSize * column + cellSize / 2f)

        // The groups outlive the scenes, so whatever an earlier scene left on them goes first.
        val boardGroup = BoardState.boardGroup
        boardGroup.clear()
        boardGroup.setBounds(boardX, boardY, boardWidth, boardHeight)
        boardGroup.touchable = Touchable.disabled
        boardGroup.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                logic.placeMove(columnAt(x))
                return true
            }
        })
        stage.addActor(boardGroup)
        BoardState.poolTiles = TileActorPool(columns * rows, this)

        stage.addActor(Image(ResourcesManager.instance.gameBoard).apply {
            setBounds(boardX, boardY, boardWidth, boardHeight)
            touchable = Touchable.disabled
        })
    }

    /**
     * The start area above the board, where the start checker is dragged and put. A new checker
     * per scene keeps listeners of earlier scenes away.
     */
    protected fun initStartArea() {
        val boardGroup = BoardState.boardGroup
        val startGroup = BoardState.startGroup
        startGroup.clear()
        startGroup.setBounds(boardGroup.x, boardGroup.y + boardGroup.height, boardGroup.width, BoardLayout.getToolbarTotal())
        startGroup.touchable = Touchable.disabled
        BoardState.tileAnimator = StartArrowTile()
        BoardState.tileAnimator.init()
        BoardState.tileAnimator.listener = logic.getMoveListener()
        startGroup.addActor(BoardState.tileAnimator)
        stage.addActor(startGroup)
    }

    /* ====================== SCORES AND STATUS ====================== */

    /**
     * Cross, tie and nought scores in the top row, each cross and nought score beside its checker,
     * and the marker under the side to move.
     */
    protected fun initScores() {
        val third = BoardLayout.REFERENCE_WIDTH / 3f
        val y = BoardLayout.REFERENCE_HEIGHT - BoardLayout.topBarHeight
        txtScoreX = scoreLabel(game.COLOR_GAME_CROSS_SCORE, 0f, y, third)
        txtScoreTie = scoreLabel(game.COLOR_GAME_TIE_SCORE, third, y, third)
        txtScoreO = scoreLabel(game.COLOR_GAME_NOUGHT_SCORE, third * 2f, y, third)

        val size = BoardLayout.topBarHeight / 2f
        val checkerSet = GameSettings.checkerSet
        checkerSet.primaryMarker?.let {
            stage.addActor(Image(it).apply { setBounds(BoardLayout.smallInset.toFloat(), y + size / 2f, size, size) })
        }
        checkerSet.secondaryMarker?.let {
            stage.addActor(Image(it).apply { setBounds(third * 2f + BoardLayout.smallInset, y + size / 2f, size, size) })
        }

        turnMarker = ColorRect(0f, y, third / 2f, 4f, Color.valueOf(game.COLOR_GAME_CURR_RECT_TURN)).apply {
            isVisible = false
            this@GameScene.stage.addActor(this)
        }
        logic.refreshScoreLabels()
    }

    private fun scoreLabel(colorHex: String, x: Float, y: Float, width: Float): Label =
        Label("0", Label.LabelStyle(game.bmpFontDigits, Color.valueOf(colorHex))).apply {
            setBounds(x, y, width, BoardLayout.topBarHeight)
            setAlignment(Align.center)
            this@GameScene.stage.addActor(this)
        }

    /**
     * The status line under the scores (CheckerState writes it) and, in the bottom bar, the online
     * round counter, hidden until the online logic fills it.
     */
    protected fun initRoundTimer() {
        val style = Label.LabelStyle(game.bmpFontMain, Color.WHITE)
        val statusHeight = BoardLayout.topBarHeight / 2f
        val txtStatus = Label("", style).apply {
            setBounds(0f, BoardLayout.REFERENCE_HEIGHT - BoardLayout.topBarHeight - statusHeight - BoardLayout.smallInset, BoardLayout.REFERENCE_WIDTH, statusHeight)
            setAlignment(Align.center)
            touchable = Touchable.disabled
        }
        stage.addActor(txtStatus)
        CheckerState.attach(txtStatus)

        txtRoundsStatus = Label("", style).apply {
            setBounds(0f, BoardLayout.contentTop, BoardLayout.REFERENCE_WIDTH, BoardLayout.buttonSize.toFloat())
            setAlignment(Align.center)
            touchable = Touchable.disabled
            isVisible = false
        }
        stage.addActor(txtRoundsStatus)
    }

    /**
     * The 3-2-1 countdown before an automatic new round, over the board.
     */
    protected fun initStartTimerLabel() {
        val boardGroup = BoardState.boardGroup
        txtStartTimer = Label("", Label.LabelStyle(game.bmpFontDigits, Color.valueOf(game.COLOR_GAME_TXT_AUTO_START_LEFT))).apply {
            setBounds(boardGroup.x, boardGroup.y, boardGroup.width, boardGroup.height)
            setAlignment(Align.center)
            setFontScale(2f)
            isVisible = false
        }
        stage.addActor(txtStartTimer)
    }

    fun setStartTimeText(seconds: Int) {
        txtStartTimer.setText(seconds.toString())
    }

    fun showStartTimer() {
        txtStartTimer.isVisible = true
    }

    fun hideStartTimer() {
        txtStartTimer.isVisible = false
    }

    /**
     * Marks the side to move: player 1 plays the side chosen in the settings.
     */
    fun setPlayerTurnVisible(isFirstPlayerTurn: Boolean) {
        val marker = turnMarker ?: return
        val score = if (isFirstPlayerTurn == (GameSettings.getSide() == PlayerSide.CROSS)) txtScoreX else txtScoreO
        marker.x = score.x + (score.width - marker.width) / 2f
        marker.isVisible = true
    }

    /* ====================== BUTTONS ====================== */

    /**
     * The bottom bar with the menu button, which pauses the game.
     */
    protected open fun initMenuButtons() {
        stage.addActor(ColorRect(0f, BoardLayout.offsetLeft, BoardLayout.REFERENCE_WIDTH,
            BoardLayout.topBarHeight + BoardLayout.screenScale, SceneTheme.panelColor()))
        val size = BoardLayout.buttonSize.toFloat()
        imgMenu = Image(ResourcesManager.instance.gameIcMenu).apply {
            setSize(size, size)
            setOrigin(Align.center)
            setPosition(BoardLayout.smallInset.toFloat(), BoardLayout.contentTop)
            if (Lang.isCurrentRtl()) x = BoardLayout.REFERENCE_WIDTH - size - BoardLayout.smallInset
            addListener(object : ClickListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)))
                    SoundManager.playClickSound()
                    pause()
                    return true
                }
            })
        }
        stage.addActor(imgMenu)
    }

    /**
     * Debug builds put a test control here; the game itself has none.
     */
    protected open fun initTestButton() {
    }

    /**
     * The new-round button in the bottom bar (tapping the countdown starts the round at once) and,
     * against the computer, hint and undo with their rewarded-video badges.
     */
    private fun initGameButtons() {
        val size = BoardLayout.buttonSize.toFloat()
        val newGame = Image(ResourcesManager.instance.gameIcRestart).apply {
            setBounds((BoardLayout.REFERENCE_WIDTH - size) / 2f, BoardLayout.contentTop, size, size)
            setOrigin(Align.center)
            color = Color.valueOf(game.COLOR_GAME_NEW)
            addListener(TouchFeedbackListener(true, this, true, this@GameScene))
        }
        imgNewGame = newGame
        stage.addActor(newGame)
        txtStartTimer.addListener(TouchFeedbackRestartListener(false, txtStartTimer, true, this))

        val onePlayer = logic as? OnePlayerLogic ?: return
        hintTile = ColorRect(0f, 0f, cellSize, cellSize, game.COLOR_GAME_RECT_TILE_HINT).apply {
            isVisible = false
            this@GameScene.stage.addActor(this)
        }
        addBonusButton(Lang.getString("hint"), BoardLayout.REFERENCE_WIDTH * 0.3f) { useHint(onePlayer) }
        addBonusButton(Lang.getString("undo"), BoardLayout.REFERENCE_WIDTH * 0.7f) { undoMoves(onePlayer) }
    }

    /**
     * While its ad badge shows, a bonus is paid for with a rewarded video.
     */
    private fun addBonusButton(text: String, centerX: Float, action: () -> Unit) {
        val button = Label(text, Label.LabelStyle(game.bmpFontMain, Color.valueOf(game.COLOR_GAME_UNDO_HINT_ON))).apply {
            setPosition(centerX - prefWidth / 2f, BoardLayout.contentTop)
            setSize(prefWidth, BoardLayout.buttonSize.toFloat())
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    SoundManager.playTapSound()
                    if (adIcons.isEmpty()) {
                        action()
                    } else {
                        ServiceManager.getInstance().serviceApi.showRewardedAd { state ->
                            if (state == ServiceResultState.SUCCESS) Logger.postRunnable { action() }
                        }
                    }
                }
            })
        }
        bonusButtons.add(button)
        stage.addActor(button)

        val badgeSize = BoardLayout.buttonSize / 2f
        val badge = Image(ResourcesManager.gameIcHalfCircleAd).apply {
            setBounds(button.x + button.width, button.y + button.height - badgeSize, badgeSize, badgeSize)
            touchable = Touchable.disabled
        }
        adIcons.add(badge)
        stage.addActor(badge)
    }

    /**
     * Computes the user's best move in the background and marks its cell; the board waits
     * meanwhile, since the search tries checkers on the shared cells.
     */
    private fun useHint(onePlayer: OnePlayerLogic) {
        if (!onePlayer.canUseHint()) return
        setBoardLocked(true)
        setStartAreaLocked(true)
        setControlsTouchable(true, false)
        onePlayer.requestMove { cell -> showHintTile(cell) }
    }

    private fun showHintTile(cell: Cell) {
        val tile = hintTile ?: return
        val point = BoardState.points.getCellFromList(cell.row, cell.column)
        tile.setPosition(BoardState.boardGroup.x + point.x - cellSize / 2f, BoardState.boardGroup.y + point.y - cellSize / 2f)
        tile.isVisible = true
        setBoardLocked(false)
        setStartAreaLocked(false)
        setControlsTouchable(true, true)
    }

    /**
     * Takes back the user's last move and the computer's answer to it.
     */
    private fun undoMoves(onePlayer: OnePlayerLogic) {
        if (!onePlayer.canUseHint()) return
        val userMove = onePlayer.popUserMove() ?: return
        onePlayer.popCompMove()?.let { onePlayer.undoMove(it) }
        onePlayer.undoUserMove(userMove)
        clearHintTile()
    }

    fun clearHintTile() {
        hintTile?.isVisible = false
    }

    /**
     * Once hint and undo are bought their ad badges go.
     */
    fun removeAdIcons() {
        adIcons.forEach { it.remove() }
        adIcons.clear()
    }

    /**
     * The first flag is for menu and new round, the second for hint and undo.
     */
    fun setControlsTouchable(isMainTouchable: Boolean, isBonusTouchable: Boolean) {
        if (::imgMenu.isInitialized) imgMenu.touchable = if (isMainTouchable) Touchable.enabled else Touchable.disabled
        imgNewGame?.touchable = if (isMainTouchable) Touchable.enabled else Touchable.disabled
        for (button in bonusButtons) {
            button.touchable = if (isBonusTouchable) Touchable.enabled else Touchable.disabled
            button.color = Color.valueOf(if (isBonusTouchable) game.COLOR_GAME_UNDO_HINT_ON else game.COLOR_GAME_UNDO_HINT_OFF)
        }
    }

    fun setInputEnabled(enabled: Boolean) {
        setControlsTouchable(enabled, enabled)
    }

    /**
     * Spins the new-round button after a round, until the next round starts.
     */
    fun toggleRotatingEffect(enabled: Boolean) {
        val button = imgNewGame ?: return
        button.clearActions()
        button.rotation = 0f
        button.setScale(1f)
        if (enabled) button.addAction(Actions.forever(Actions.rotateBy(-360f, 2f)))
    }

    /**
     * The new-round button: a round left before its end counts for the opponent.
     */
    fun restartClicked() {
        if (!logic.isGameOver()) {
            logic.onRoundEnd()
            logic.refreshScoreLabels()
        }
        onSelectNewGame()
    }

    /**
     * Starts the next round, the other side first where the first-step setting alternates; also
     * the end of the automatic countdown, which it cancels when tapped.
     */
    fun onSelectNewGame() {
        Timer.instance().clear()
        hideStartTimer()
        toggleRotatingEffect(false)
        clearHintTile()
        // a start checker still sliding would otherwise put into the new round
        BoardState.tileAnimator.clearActions()
        // the checkers of the last round go back to the pool
        BoardState.tilesByName.values.forEach { BoardState.poolTiles.free(it) }
        logic.setInputEnabled(false)
    }
}
