/*
 * Runs a scripted two-stage tutorial on the shared BoardState board, then leaves for the pre-game
 * or online scene. create builds the panels, labels, hand image and highlight rectangles, places
 * preset cross and nought tiles, and starts stage one, where a pulsing hand over column 2 ends in
 * a move into that column. The public methods are entry points for board events: they move
 * firstAutoStage and secondAutoStage through Prepared, Moving and Completed, and those values
 * decide what a touch or callback does. initialCells is reused across both stages as the set of
 * winning tiles to pulse. Once the final text shows, a ten-second timer, the skip label or back
 * press calls finishTutorial.
 */
package app.scene

import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.constants.AnalyticsEvent
import app.ai.BoardState
import app.ai.getCellFromList
import app.ai.setBoardLocked
import app.ai.setStartAreaLocked
import app.ai.slideDuration
import com.veldenix.shared.multiplayer.data.Seed
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Timer
import app.debug.AppLog
import app.checker.Easings
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.platform.Logger
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.SceneManager.SceneType
import app.ads.ServiceManager
import app.ads.SoundManager
import app.game.PlayerMode
import app.game.GameSettings
import settings.GameSetup
import app.game.Lang
import app.game.Mark
import app.game.PlayerSide
import game.tiles.ColorRect
import game.tiles.SeedTile

class HowToScene : GameScene(SceneType.HOW_TO) {
    private lateinit var txtControl: Label
    private lateinit var txtHowToFirst: Label
    private lateinit var txtHowToSecond: Label
    private lateinit var topBar: ColorRect
    private lateinit var rectBoardColTouchGreen: ColorRect
    private lateinit var rectStartAreaTouchGreen: ColorRect

    private lateinit var imgHand: Image

    private val activeTiles = ArrayList<SeedTile>()
    /**
     * Winning tiles for stage one as (first, second) pairs, with first as row and second as column
     * given the tile placed at (2, 2) for column 2; animateTilesAndComplete appends (2, 2) to make
     * rows 2 to 5 of column 2, and initAndStartSecondStage later replaces the contents with
     * secondCells.
     */
    private val initialCells = mutableListOf(
        3 to 2,
        4 to 2,
        5 to 2
    )
    /**
     * Cross tiles placed at start-up; completeSecondStage appends (2, 6), giving the diagonal
     * (5,3), (4,4), (3,5), (2,6) used as the stage-two win.
     */
    private val secondCells = arrayOf(
        5 to 3,
        4 to 4,
        3 to 5
    )

    /**
     * Nought tiles placed at start-up; they are only shown and never pulsed or read back.
     */
    private val noughtCells = arrayOf(
        5 to 4,
        5 to 5,
        5 to 6,
        4 to 5,
        4 to 6,
        3 to 6)

    private val unusedSpeed = 3f

    /**
     * Progress of one tutorial stage: Prepared means the hint is running and waits for a touch or
     * its own timeout, Moving means a tile is travelling, Completed means the stage is over, and
     * NONE means the stage has not started.
     */
    enum class AutoStage { Prepared, Moving, Completed, NONE }
    private var firstAutoStage: AutoStage = AutoStage.NONE
    private var secondAutoStage: AutoStage = AutoStage.NONE

    /**
     * Ends the tutorial and moves on to the next scene.
     * Called when the auto-finish timer expires, on skip touch and on back press.
     */
    private fun finishTutorial() {
        // Mark tutorial as seen so it doesn't show again
        GameSettings.setShowFirstHowTo(false)

        // Cancel the auto-finish timer
        Timer.instance().clear()

        // Clear temporary tiles and state
        BoardState.tilesByName.clear()
        BoardState.poolTiles.clear()
        BoardState.tileAnimator.hide()

        // txtControl only shows this string after showReadyText runs, so a match means the
        // tutorial reached its end and anything else counts as a skip.
        val startGameLabel = Lang.getString("start_game")

        if(txtControl.text.toString() == startGameLabel) {
            ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.HOW_TO_FINISHED)
        }
        else
            ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.HOW_TO_SKIPPED)

        // Navigate to appropriate next screen
        when (GameSettings.playerMode) {
            PlayerMode.ONE_PLAYER, PlayerMode.MULTI_PLAYER ->
                SceneManager.instance.changeScene(SceneType.PRE_GAME)
            PlayerMode.ONLINE ->
                SceneManager.instance.changeScene(SceneType.ONLINE_MULTIPLAYER)
            else -> {}
        }
    }

    override fun pause() {}
    override fun resume() {}
    override fun hide() {}

    override fun onBackPressed() {
        skipTutorial()
    }

    /**
     * Column 2 is the stage-one target and column 6 the stage-two target; a touch on any other
     * column does nothing. Outside the Prepared state each branch only unlocks the board and start
     * area.
     */
    fun onBoardTouch(col: Int) {
        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene onBoardTouch col=$col, firstAutoStage=$firstAutoStage, secondAutoStage=$secondAutoStage")
        when (col) {
            2 -> {
                when (firstAutoStage) {
                    AutoStage.Prepared -> {
                        // User touched the highlighted column: stop the hint and select the column
                        imgHand.clearActions()
                        imgHand.isVisible = false
                        imgHand.color.a = 1f

                        rectBoardColTouchGreen.isVisible = false
                        rectBoardColTouchGreen.color.a = 1f

                        // Moving before moveAndPut, because spawnTileIfMoving only places a tile
                        // while the first stage is Moving.
                        firstAutoStage = AutoStage.Moving
                        BoardState.tileAnimator.moveAndPut(col)
                    }
                    AutoStage.Completed -> {
                        // First stage finished: unlock the board and the start area
                        setBoardLocked(false)
                        setStartAreaLocked(false)
                    }
                    else -> {
                        setBoardLocked(false)
                        setStartAreaLocked(false)
                    }
                }
            }
            6 -> {
                when (secondAutoStage) {
                    AutoStage.Prepared -> {
                        // A touch while Prepared starts the same move that the delayed hint action
                        // would run on its own, so the delayed one is dropped first.
                        imgHand.clearActions()
                        // startMoveAnimation sets secondAutoStage to Moving, so later touches on
                        // column 6 fall through to the unlock branch.
                        startMoveAnimation()
                    }
                    else -> {
                        setBoardLocked(false)
                        setStartAreaLocked(false)
                    }
                }
            }
            else -> {}
        }
    }

    private fun skipTutorial() = finishTutorial()

    /**
     * Handles taps on the skip or start label. Returning true from touchDown claims the touch, so
     * scene2d routes the rest of that touch to this listener.
     */
    class SkipTouchListener(
        private val label: Label,
        private val scene: HowToScene
    ) : ClickListener() {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean {
            SoundManager.playClickSound()

            // Tiny squeeze animation
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Easings.standard),
                    Actions.scaleTo(1f, 1f, 0.05f, Easings.standard)
                )
            )

            scene.skipTutorial()
            return true
        }
    }

    /**
     * Builds the top panel and the skip label, which sits at the bottom right for left-to-right
     * languages and moves to the bottom left for right-to-left ones.
     */
    override fun initMenuButtons() {
        // Top background panel
        topBar = ColorRect(0f, BoardLayout.offsetLeft,
            BoardLayout.referenceWidth,
            BoardLayout.topBarHeight +BoardLayout.screenScale, SceneTheme.panelColor())



        stage.addActor(topBar)

        // "Skip" label
        val btnFontSmall = Label.LabelStyle()
        btnFontSmall.font = SceneTheme.buttonFont()

        txtControl = Label(Lang.getString("skip"), btnFontSmall).apply {
            setFontScale(FontScaleRatios.bottomLabelRatio)
            color = Color.valueOf(SceneTheme.skipHex())
            // Right-aligned against the reference width: the label's own width plus keyInset is
            // taken from the right edge.
            x = BoardLayout.referenceWidth - width - BoardLayout.keyInset
            y = BoardLayout.keyBase

            setAlignment(Align.bottomRight)
            setOrigin(Align.center)

            // Squeeze and skip on touch
            addListener(SkipTouchListener(this, this@HowToScene))
        }

        if (Lang.isCurrentRtl()) {
            txtControl.x = BoardLayout.keyInset.toFloat()
            if (Lang.code != Lang.Language.HE)
                // Right-to-left languages other than Hebrew are lowered by 14 units.
                txtControl.y -= 14f
            txtControl.setAlignment(Align.bottomLeft)
        }
        stage.addActor(txtControl)
    }


    /**
     * Order matters: imgHand and rectBoardColTouchGreen are lateinit and are used by
     * initAndStartInitialStage, so createHandImage and createBoardColumnTouchArea must run first
     * or the access throws. Cross is set as first step and side before any tile is placed.
     */
    override fun create() {
        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene show start")


        val pair = GameSetup.pairs().getOrNull(0)
        GameSettings.setFirstStep(Mark.X)
        GameSettings.setSide(PlayerSide.CROSS)

        // Background
        stage.addActor(createBackgroundTable())

        // Create tutorial background and UI
        initBoardBackground()
        createInstructionLabels()
        initStartArea()
        initMenuButtons()

        createHandImage()
        createBoardColumnTouchArea()
        initAndStartInitialStage()
        createStartAreaTouchArea()

        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene show end")
    }

    /**
     * Builds the column-2 highlight. Width is one column, boardGroup.width divided by
     * BoardState.width; with a 700-unit board of 7 columns it is 100 units wide and starts 50
     * units left of the cell's x, so it is centred on the column. Its height is taken from
     * BoardLayout.getBoardWidth.
     */
    private fun createBoardColumnTouchArea() {
        // Create touch area for the first demo column
        val position = BoardState.points.getCellFromList(0, 2)
        val boardGroup = BoardState.boardGroup
        val columnWidth = boardGroup.width / BoardState.width

        // Semi-transparent highlight color matching theme
        val color = Color.valueOf(SceneTheme.highlightHex()).apply { a = 0.5f }

        // Position the ColorRect over that column
        val xPos = boardGroup.x + position.x - columnWidth/2
        val yPos = boardGroup.y
        val width = columnWidth
        val height = BoardLayout.getBoardWidth()

        rectBoardColTouchGreen = ColorRect(xPos, yPos, width, height, color).apply {
            isVisible = false  // Hidden by default
            touchable = Touchable.disabled  // Don't intercept touches
        }

        stage.addActor(rectBoardColTouchGreen)
    }

    /**
     * Builds the highlight covering the whole start area, shown during stage two to point at the
     * tile waiting there.
     */
    private fun createStartAreaTouchArea() {
        // Use highlight color for touch area (same as column highlight)
        val color = Color.valueOf(SceneTheme.highlightHex()).apply { a = 0.5f }

        // Position the ColorRect at start area position and size
        val xPos = BoardState.startGroup.x
        val yPos = BoardState.startGroup.y
        val width = BoardState.startGroup.width
        val height = BoardState.startGroup.height

        rectStartAreaTouchGreen = ColorRect(xPos, yPos, width, height, color).apply {
            isVisible = false  // Hidden by default
            touchable = Touchable.disabled  // Don't intercept touches
        }

        stage.addActor(rectStartAreaTouchGreen)
    }

    /**
     * Builds the two instruction lines in a bottom-aligned vertical group over a panel rectangle
     * of the same bounds. The panel is added to the stage before the group, so it draws behind the
     * text.
     */
    private fun createInstructionLabels() {
        // Instruction text curtain panel
        val bgColor = SceneTheme.panelColor().apply { a = BoardLayout.panelAlpha }

        val format = Pixmap.Format.RGBA8888
        // A 1x1 pixmap filled with the panel colour, made into a solid texture; it is disposed once
        // the texture data has been built from it, and the texture too, since nothing draws it.
        val pixmap = Pixmap(1,1, format).apply {
            setColor(bgColor)
            setFilter(Pixmap.Filter.NearestNeighbour)
            setBlending(Pixmap.Blending.None)
            fill()
            fillRectangle(0,0,width,height)
        }
        TextureRegionDrawable(TextureRegion(Texture(
            pixmap, format,
            false))).region.texture.dispose()
        pixmap.dispose()

        val labelStyle = Label.LabelStyle().apply {
            font = SceneTheme.bodyFont()
        }

        txtHowToFirst = Label(Lang.getString("how_to_drag_checker"), labelStyle).apply {
            setFontScale(FontScaleRatios.bottomRatio)
            color = Color.valueOf(SceneTheme.textHex())
            setAlignment(Align.center)
            setOrigin(Align.center)
            wrap = false
        }

        txtHowToSecond = Label(Lang.getString("how_to_or_touch_column"), labelStyle).apply {
            setFontScale(FontScaleRatios.bottomRatio)
            color = Color.valueOf(SceneTheme.textHex())
            setAlignment(Align.center)
            setOrigin(Align.center)
            wrap = false
        }

        // Adjust for RTL
        val yAdjustLabel = if (Lang.isRtlOnly()) 30f else 0f
        val yAdjustButton = if (!Lang.isRtlOnly()) 0f else 30f

        val instructionGroup = VerticalGroup().apply {
            setSize(BoardLayout.referenceWidth, BoardLayout.segmentHeight + 60f + yAdjustButton)
             x = 0f
            y = BoardLayout.referenceHeight - BoardLayout.segmentHeight - BoardLayout.topOffset - yAdjustLabel
             setOrigin(Align.center)
             align(Align.bottom)
             color = bgColor

            addActor(txtHowToFirst)
            addActor(txtHowToSecond)

            // Built inside apply after size and position are set, so it takes the group's final
            // bounds.
            val backPanel  = ColorRect(x, y, width, height, bgColor)
            this@HowToScene.stage.addActor(backPanel)
        }

        stage.addActor(instructionGroup)
    }

    /**
     * Creates the hint image at screen centre, hidden; each stage moves it to its target before
     * showing it.
     */
    private fun createHandImage() {
        imgHand = Image(ResourcesManager.gameIcHalfCircleAd).apply {
            setSize( BoardLayout.chipPad.toFloat(), BoardLayout.chipPad.toFloat())
            x = BoardLayout.referenceWidth/2f
            y = BoardLayout.referenceHeight/2f
            isVisible = false
            touchable = Touchable.disabled  // Don't intercept touch events
        }
        stage.addActor(imgHand)
    }

    /**
     * Starts stage one. Tiles from initialCells, secondCells and noughtCells come from the pool
     * and are shown in place; only the initialCells tiles go into activeTiles.
     */
    private fun initAndStartInitialStage() {
        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene initAndStartInitialStage start")
        BoardState.tileAnimator.setSeed(Seed.CROSS)
        BoardState.tileAnimator.setStartPosition(0)

        for(pairItem in initialCells) {
            val tile: SeedTile = BoardState.poolTiles.obtain()
            tile.showAt(pairItem.first,
                pairItem.second,
                Seed.CROSS)
            activeTiles.add(tile)
        }

        for(pairItem in secondCells) {
            val tile: SeedTile = BoardState.poolTiles.obtain()
            tile.showAt(pairItem.first,
                pairItem.second,
                Seed.CROSS)
        }

        for(pairItem in noughtCells) {
            val tile: SeedTile = BoardState.poolTiles.obtain()
            tile.showAt(pairItem.first,
                pairItem.second,
                Seed.NOUGHT)
        }

        val firstTile = BoardState.points.getCellFromList(4, 2)
        val interp = Easings.standard
        // Runs after the pulse if no touch came first; it does the same work as the Prepared
        // branch of onBoardTouch for column 2, Moving before moveAndPut included.
        val animation = Actions.run {
            firstAutoStage = AutoStage.Moving
            imgHand.isVisible = false
            imgHand.color.a = 1f
            rectBoardColTouchGreen.isVisible = false
            rectBoardColTouchGreen.color.a = 1f
            BoardState.tileAnimator.moveAndPut(2)
        }
        // Pulse 6 times, then select column 2
        val sequence = Actions.sequence(
            Actions.repeat(6, Actions.sequence(
            Actions.scaleTo(0.8f, 0.8f, 0.4f, interp),
            Actions.scaleTo(1f, 1f, 0.4f, interp))),
            animation)


        // Position first
        imgHand.x = BoardState.boardGroup.x + firstTile.x - imgHand.width / 3f
        imgHand.y = BoardState.boardGroup.y + firstTile.y - imgHand.height

        // Simple visibility + start
        imgHand.isVisible = true
        imgHand.addAction(sequence)
        rectBoardColTouchGreen.isVisible = true

        setBoardLocked(false)
        // Set after the hint is running so a touch on column 2 from here on takes the Prepared
        // branch.
        firstAutoStage = AutoStage.Prepared

        if (AppLog.enabled) {
            if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene initAndStartInitialStage end")
            if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene initAndStartInitialStage, Board.groupTiles.visible = ${BoardState.boardGroup.isVisible}, activeTiles=${BoardState.tilesByName.size}")
        }
    }

    /**
     * Acts only while stage two is Prepared: it locks the board and start area, hides the hand,
     * switches to Moving and places the demo tile in column 6. In any other state the call only
     * logs.
     */
    fun onSecondPrepareCompleted() {
        if (AppLog.enabled) Logger.instance.log("HowTo", "HowTo onSecondPrepareTilePutCompleted secondAutoStage=${secondAutoStage}")

            if (secondAutoStage == AutoStage.Prepared) {
                setStartAreaLocked(true)
                setBoardLocked(true)

                imgHand.clearActions()
                imgHand.isVisible = false

                secondAutoStage = AutoStage.Moving

                // Put a tile in start group
                showFirstTileDemo()
            }
    }

    /**
     * Ends stage two by pulsing the four diagonal cells forever, hiding the column highlight and
     * showing the closing text with its auto-finish timer.
     */
    fun completeSecondStage()
    {
        // Animate final progress state with pulse effect
        initialCells.add(2 to 6)
        for(pairItem in initialCells) {
            val interp = Easings.pulse
            val action: SequenceAction = SequenceAction(Actions.scaleTo(0.8f, 0.8f, 1f, interp), Actions.scaleTo(1f, 1f, 1f, interp))

            // Tile names are row and column digits joined, so (2, 6) looks up "26"; the cast
            // throws if no tile is stored under that key.
            val tile = BoardState.tilesByName["${pairItem.first}${pairItem.second}"] as SeedTile
            tile.clearActions()
            tile.addAction(Actions.forever(action))
        }

        rectBoardColTouchGreen.isVisible = false

        secondAutoStage = AutoStage.Completed

        showReadyText()
    }

    /**
     * Places a cross at (2, 2) through start-area column 2, only while stage one is Moving; in any
     * other state nothing happens.
     */
    fun spawnTileIfMoving() {
        if (firstAutoStage == AutoStage.Moving) {
            val tile = BoardState.poolTiles.obtain()
            tile.setSeedAt(2, 2, Seed.CROSS)
            tile.showInStartArea(2)
            tile.putToBoard()
        }
    }

    /**
     * Ends stage one. Each of the four column-2 tiles pulses three times, one second down and one
     * up, about 6 s, then resets and starts stage two. firstAutoStage becomes Completed at once,
     * not when the pulses end.
     */
    fun animateTilesAndComplete()
    {
        // Animate final progress state with pulse effect
        initialCells.add(2 to 2)
        for(pairItem in initialCells) {
            val interp = Easings.pulse
            // A new SequenceAction per tile is needed because a scene2d action belongs to one
            // actor at a time.
            val action: SequenceAction = SequenceAction(Actions.scaleTo(0.8f, 0.8f, 1f, interp), Actions.scaleTo(1f, 1f, 1f, interp))

            val tile = BoardState.tilesByName["${pairItem.first}${pairItem.second}"] as SeedTile
            tile.clearActions()
            tile.addAction(Actions.sequence(
                    Actions.repeat(3, action),
                    Actions.run {
                        tile.reset()
                        initAndStartSecondStage()}
                ))
        }

        firstAutoStage = AutoStage.Completed
        // Unlock both boards after auto complete
        setBoardLocked(false)
        setStartAreaLocked(false)
    }

    /**
     * Swaps in the closing text and makes the control label read as a start button in the
     * highlight colour; finishTutorial reads that label text to choose which event to log.
     */
    fun showReadyText()
    {
        txtHowToFirst.setText(Lang.getString("ready_to_play"))
        txtHowToSecond.setText(Lang.getString("how_to_win"))
        txtControl.setText(Lang.getString("start_game"))
        txtControl.color = Color.valueOf( SceneTheme.highlightHex())
        // Fires finishTutorial after 10 s unless the skip label or back press ends the tutorial
        // first, since finishTutorial clears every task on the instance timer.
        Timer.instance().scheduleTask(object : Timer.Task() {
            override fun run() {
                finishTutorial()
                cancel()
            }
        }, 10.0f)
    }

    /**
     * Starts stage two. initialCells now holds the three diagonal crosses, the hand waits over the
     * start area, and the column highlight moves to column 6.
     */
    private fun initAndStartSecondStage() {
        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene initAndStartSecondStage start")


        initialCells.clear()
        initialCells.addAll(secondCells)
        BoardState.tileAnimator.setStartPosition(0)
        val startX = BoardState.columnWidths.get(0)

        val action = Actions.run {
            imgHand.color.a = 1f
            imgHand.y = BoardState.startGroup.y+BoardState.tileWidth-imgHand.height
            imgHand.isVisible = true
        }
        val movement = Actions.run {startMoveAnimation()}
        // After 6 s the move starts on its own; a touch on column 6 while Prepared clears this
        // sequence and starts it at once.
        val sequence = Actions.sequence(action, Actions.delay(6f), movement)
        imgHand.x = BoardState.boardGroup.x + startX - imgHand.width/4f
        imgHand.y = BoardState.startGroup.y+BoardState.tileHeight-imgHand.height

        // Simple visibility + start
        imgHand.clearActions()
        imgHand.isVisible = true
        imgHand.addAction(sequence)
        rectStartAreaTouchGreen.isVisible = true

        val btnCell = BoardState.points.getCellFromList(0, 6)
        val columnWidth = BoardState.boardGroup.width / BoardState.width
        // Centres the existing column highlight on column 6 in the same way it was centred on
        // column 2.
        rectBoardColTouchGreen.x = BoardState.boardGroup.x + btnCell.x - columnWidth/2

        rectBoardColTouchGreen.isVisible = true

        secondAutoStage = AutoStage.Prepared

        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene initAndStartSecondStage end")
    }

    /**
     * Hides the start-area highlight and the tile animator, then places a cross at (2, 6) through
     * start-area column 6, which is the tile that completes the diagonal.
     */
    private fun showFirstTileDemo()
    {
        rectStartAreaTouchGreen.isVisible = false
        BoardState.tileAnimator.hide()

        val tile: SeedTile = BoardState.poolTiles.obtain()
        tile.setSeedAt(2,6, Seed.CROSS)
        tile.showInStartArea(6)
        tile.putToBoard()
    }

    /**
     * Slides the start-area tile and the hand to column 6, taps six times, then hides the hand and
     * places the demo tile.
     */
    private fun startMoveAnimation() {
        if (AppLog.enabled) Logger.instance.log("HowTo", "HowToScene startMoveSecondStage")
        secondAutoStage = AutoStage.Moving

        BoardState.tileAnimator.moveInStartArea(6)
        // Move the hand to column 6, then tap there repeatedly
        val x = BoardState.boardGroup.x + BoardState.columnWidths.get(6) - imgHand.width/3f
        val y = BoardState.startGroup.y+ BoardState.tileWidth - imgHand.height
        imgHand.addAction(
            Actions.sequence(
                Actions.moveTo(x, y, slideDuration(0,6), Easings.defaultInterpolation()),
                Actions.run {
                    val column = 6
                    val x = BoardState.boardGroup.x + BoardState.columnWidths.get(column) - imgHand.width/3f
                    val y = BoardState.startGroup.y
                    imgHand.addAction(
                        Actions.sequence(
                        Actions.repeat(6, Actions.sequence(
                            Actions.moveTo(x, y - imgHand.height, (0.5f), Easings.standard),
                            Actions.run {
                                val y = BoardState.startGroup.y+ BoardState.tileWidth - imgHand.height
                                imgHand.y = y
                            }
                        )),
                            Actions.run {
                                imgHand.isVisible = false  // Stop hand animation
                                showFirstTileDemo()
                            }
                    ))
                }
            )
        )
    }
}
