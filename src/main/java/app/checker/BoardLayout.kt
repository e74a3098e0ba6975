/*
 * Holds the board screen's layout dimensions as one shared object whose mutable fields are
 * reassigned according to the device's aspect ratio. setScreenSize must run first: it builds the
 * screen record that reportScreenInfo, applyLayoutForRatio and every ratio or diagonal query read,
 * and those throw if it is still unset. applyLayoutForRatio resets a few fields, picks one of six
 * init routines by exact float match on the width/height ratio, and then fires the matching
 * LayoutEvents callback. Each routine overwrites only its own subset of fields, so any field a
 * routine skips keeps the value left by an earlier call. The board size getters read GameSettings
 * on every call, so they follow board and checker changes without a refresh.
 */
package app.checker

import app.ads.ConsentChecks
import app.ads.ServiceManager
import board.BoardSize
import app.constants.SettingsKey
import app.debug.AppLog
import app.game.GameSettings
import app.game.Lang
import app.platform.Logger
import app.achievements.PlayerProfile

object BoardLayout {
    /**
     * These start at 0 and get values only from the ratio routines below; a field a routine does
     * not assign keeps its earlier value, for example topPadding, which only the 0.75 and 0.625
     * routines set.
     */
    @JvmField var marginSmall = 0
    @JvmField var topOffset = 0
    @JvmField var bottomMargin = 0
    @JvmField var sideMargin = 0
    @JvmField var topPadding = 0
    @JvmField var cellHeight = 0
    @JvmField var buttonHeight = 0
    @JvmField var labelHeight = 0
    @JvmField var leftInset = 0
    @JvmField var rightInset = 0
    @JvmField var middleSpacing = 0
    @JvmField var rowGap = 0
    @JvmField var rowGapSmall = 0
    @JvmField var columnGap = 0
    @JvmField var pieceOffset = 0
    @JvmField var footerOffset = 0
    /**
     * Added into headerHeight by every ratio routine; applyLayoutForRatio zeroes it unless
     * ConsentChecks.isNever is true.
     */
    @JvmField var screenScale = 0.0f
    @JvmField var innerSpacing = 0
    /**
     * Set only by setScreenSize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var screenDims: GameScreen
    @JvmField var topHeight = 0
    @JvmField var contentTop = 0.0f
    @JvmField var headerHeight = 0.0f
    @JvmField var baseOffset = 0
    @JvmField var contentWidth = 0
    @JvmField var bottomHeight = 0
    @JvmField var footerMargin = 0

    @JvmField val REFERENCE_WIDTH = 480.0f
    @JvmField val REFERENCE_HEIGHT = 800.0f
    /**
     * Same values as the constants above, kept under a second name.
     */
    @JvmField val referenceWidth = REFERENCE_WIDTH
    @JvmField val referenceHeight = REFERENCE_HEIGHT

    // Aspect ratios of tall screens
    private val tallRatios: Set<Float> = setOf(
        0.5f, 0.5f, 0.4864865f, 0.47368422f, 0.46153846f, 0.45f,
        0.4390244f, 0.42857143f, 0.41860464f, 0.4090909f, 0.45454547f
    )

    // Aspect ratios that have a dedicated layout
    private val wideRatios: Set<Float> = setOf(0.75f, 0.6f, 0.625f, 0.5625f, 0.5859375f)

    /**
     * Defaults in effect until a ratio routine overwrites them; most of these are never reassigned
     * in this object.
     */
    @JvmField var menuHeight = 152
    @JvmField var titleHeight = 138
    @JvmField var iconSize = 50
    @JvmField var cardHeight = 200
    @JvmField var tabHeight = 32
    @JvmField var buttonSize = 52
    @JvmField var hairlineGap = 12
    @JvmField var panelHeight = 80
    @JvmField var footerHeight = 126
    @JvmField var dotSize = 30
    @JvmField var gapMedium = 12
    @JvmField var rowHeightU = 54
    @JvmField var gridSize = 400
    @JvmField var narrowGap = 100
    @JvmField var minimalGap = 22
    @JvmField var buttonWidth = 50
    @JvmField var headerGap = 80
    @JvmField var actionRow = 56
    @JvmField var contentMaxWidth = 480.0f
    @JvmField var stripeWidth = 330
    @JvmField var fadeAlpha = 0.5f
    @JvmField var segmentRatio = 0.7f
    @JvmField var highlightRatio = 0.8f
    @JvmField var sideBarWidth = 70
    @JvmField var labelGap = 34
    @JvmField var statusHeight = 70
    @JvmField var panelWidth = 420
    @JvmField var previewWidth = 400
    @JvmField var cornerSize = 40
    @JvmField var frameWidth = 420
    @JvmField var tabWidth = 22
    @JvmField var bezelGap = 40
    @JvmField var boardWidthMid = 150
    @JvmField var boardWidthSmall = 200
    @JvmField var iconPadding = 18
    @JvmField var chipSize = 50
    @JvmField var shadowHeight = 12
    @JvmField var dividerGap = 20
    @JvmField var insetSmall = 20
    @JvmField var bannerHeight = 90
    @JvmField var sliderWidth = 50
    @JvmField var sliderHeight = 50
    @JvmField var smallInset = 6
    @JvmField var arrowSize = 20
    @JvmField var dialWidth = 100
    @JvmField var menuGap = 20
    @JvmField var labelWidth = 36
    @JvmField var dialGap = 20
    @JvmField var hintInset = 30
    @JvmField var knobSize = 50
    @JvmField var badgeSize = 16
    @JvmField var iconInset = 50
    @JvmField var handWidth = 300
    @JvmField var captionHeight = 22
    @JvmField var glowGap = 32
    @JvmField var quarterInset = 50
    @JvmField var listHeight = 412
    @JvmField var progressWidth = 85
    @JvmField var avatarSize = 68
    @JvmField var popupInset = 50
    @JvmField var knobGap = 20
    @JvmField var stripeOffset = 60
    @JvmField var tinyGap = 32
    @JvmField var ringWidth = 12
    @JvmField val ringHeight = 64
    @JvmField var pipSize = 10
    @JvmField var pipGap = 50
    @JvmField var boardPixels = 560
    @JvmField var rowSpacing = 60
    @JvmField var previewHeight = 420
    @JvmField var dialogInset = 50
    @JvmField var frameHeight = 260
    @JvmField var frameInset = 160
    @JvmField var borderWidth = 4
    @JvmField var shadowOffset = 6
    @JvmField var bezelWidth = 44
    @JvmField var columnWidth = 40
    @JvmField var bezelHeight = 14
    @JvmField var boardFrameSize = 456
    @JvmField var cornerRadius = 20
    @JvmField var baseWidth = 480.0f
    @JvmField var footerBarHeight = 80.0f
    @JvmField var frameScale = 0.75f
    @JvmField var lineSpacing = 6
    @JvmField var topBarHeight = 76.0f
    /**
     * Private, and only the 0.75 routine changes it (to 60); getTopBarTotal adds it to
     * topBarHeight, so the default total is 76 + 40 = 116.
     */
    private var topBarGap = 40.0f
    @JvmField var sliderStep = 88
    /**
     * screenScale is declared earlier and is still 0 here, so this starts at 0;
     * applyLayoutForRatio zeroes it again before each dispatch.
     */
    @JvmField var offsetLeft = screenScale
    @JvmField var sectionGap = 40
    @JvmField var dialHalf = 56.0f
    @JvmField var knobRadius = 50.0f
    @JvmField var thumbSize = 56.0f
    @JvmField var avatarWidth = 56.0f
    @JvmField var trackWidth = 6.0f
    @JvmField var trackGap = 8.0f
    @JvmField var trackInset = 54
    @JvmField var trackHeight = 36
    /**
     * 480 / 6 / 2 = 40.
     */
    @JvmField var cellHalfWidth = 480.0f / 6.0f / 2.0f
    @JvmField var dimRatio = 0.7f
    @JvmField var segmentHeight = 70.0f
    @JvmField var activeRatio = 0.8f
    @JvmField var labelTextSize = 36.0f
    @JvmField var handleInset = 42
    @JvmField var cardRadius = 32.0f
    @JvmField var labelOffset = 14.0f
    @JvmField var chipInset = 30
    @JvmField var scoreWidth = 364.0f
    @JvmField var scoreHeight = 340.0f
    @JvmField var scoreLabelWidth = 110.0f
    @JvmField var scoreBarWidth = 156.0f
    @JvmField var cardWidth = 220
    @JvmField var boardWidthLarge = 200
    private var headerWidth = 100.0f
    private var toolbarHeight = 22.0f
    private var toolbarGap = 32.0f
    private var toolbarInset = 6.0f
    private var toolbarPadding = 8.0f
    @JvmField var stripeScale = 20.0f
    @JvmField var footerScale = 14.0f
    @JvmField var footerGap = 14.0f
    @JvmField val scoreBoxWidth = 130.0f
    @JvmField val scoreBoxHeight = 56.0f
    @JvmField val scoreBoxGap = 58.0f
    @JvmField val scoreBoxInset = 28.0f
    private val dropdownWidth = 72
    private val dropdownHeight = 14
    @JvmField var dropdownOffset = 14.0f
    @JvmField var panelSpan = 364
    @JvmField var tallSpace = 400
    @JvmField var bottomGap = 40
    private val bannerIconSize = 56.0f
    private val bannerIconGap = 40.0f
    private val bannerTextSize = 20.0f
    @JvmField val popupWidth = 360
    @JvmField val popupHeight = 260
    @JvmField val popupOffset = 70.0f
    @JvmField val popupTop = 100.0f
    @JvmField val dialogButtonHeight = 42
    @JvmField val dialogButtonWidth = 50
    @JvmField val dialogTextSize = 28
    @JvmField val dialogTitleSize = 44
    @JvmField val dialogPadding = 40
    @JvmField val sixteenthGap = 38
    @JvmField val tinyScale = 30.0f
    @JvmField val tinyOffset = 24.0f
    /**
     * These defaults match the non-RTL, non-Spanish/Portuguese case that applyLayoutForRatio sets.
     */
    @JvmField var screenWidthDp = 480.0f
    @JvmField var screenHeightDp = 152.0f
    @JvmField var smallPad = 14.0f
    private var smallPadSize = 24.0f
    @JvmField val borderPad = 30.0f
    @JvmField var bannerGap = 30.0f
    private var bannerOffset = 8.0f
    @JvmField var bannerInset = 6.0f
    @JvmField var bannerPad = 10.0f
    private val bannerSize = 54.0f
    @JvmField val bannerRows = 38
    @JvmField val bannerCols = 34
    private val bannerMargin = 132
    private val bannerStep = 34
    @JvmField val bannerHeightInt = 26
    @JvmField val bannerWidthInt = 24
    private var overlayAlpha = 30.0f
    @JvmField val overlayScale = 20.0f
    private val overlayOffset = 14.0f
    @JvmField var overlayWidth = 420
    @JvmField var overlayHeight = 512
    @JvmField var overlayGap = 20
    @JvmField var overlayItemWidth = 140
    @JvmField var overlayItemHeight = 130
    @JvmField var markerInset = 380
    @JvmField var markerHeight = 430
    @JvmField var markerSize = 50
    @JvmField var chipGap = 12
    @JvmField var markerGap = 30
    @JvmField var chipPad = 180
    @JvmField var keyWidth = 20
    @JvmField var keyHeight = 20
    @JvmField var keyGap = 60
    /**
     * contentTop is still 0 when this runs, so the start value is 14; each ratio routine
     * recomputes it from its own contentTop.
     */
    @JvmField var keyBase = contentTop + 14
    @JvmField var keyInset = 24
    @JvmField var keyPad = 30

    // Sizes of single screens and dialogs
    @JvmField val DIALOG_WINDOW_WIDTH = 420.0f
    /**
     * Fixed dialog size, not changed by any ratio routine.
     */
    @JvmField val DIALOG_WINDOW_HEIGHT = 600.0f
    @JvmField var arrowWidth = 40.0f
    @JvmField var baseSize = 20
    @JvmField var bottomOffset = 20
    @JvmField var chipHeight = 52
    @JvmField var chipWidth = 360
    @JvmField var dialOffset = 56
    @JvmField var eighthGap = 50
    @JvmField var eighthSize = 50
    @JvmField var fifteenthSize = 40
    @JvmField var frameGap = 56
    @JvmField var fullSize = 400
    @JvmField var glowSize = 20.0f
    @JvmField var halfSize = 320
    @JvmField var hintHeight = 60
    @JvmField var markerWidth = 24
    @JvmField var panelAlpha = 0.85f
    @JvmField var quarterGap = 50
    @JvmField var quarterOffset = 60
    @JvmField var quarterScale = 60
    @JvmField var ratioSeven = 0.7f
    @JvmField var secondaryWidth = 160
    @JvmField var sideBarGap = 40
    @JvmField var sideBarMargin = 56
    @JvmField var sixteenthSize = 40
    @JvmField var smallGap = 30
    @JvmField var smallScreenWidth = 400.0f
    @JvmField var smallScreenHeight = 60.0f
    @JvmField var spacingPad = 20
    @JvmField var stripeHeight = 80
    @JvmField var thumbGap = 56
    @JvmField var trimWidth = 40

    // Set by the font scales of each language
    @JvmField var extraPadding = 0
    @JvmField var minWidth = 0

    /**
     * Plain setters for fields that are also public; they do no checking.
     */
    fun setColumnGap(gap: Int) { columnGap = gap }
    fun setMinimalGap(gap: Int) { minimalGap = gap }
    fun setExtraPadding(padding: Int) { extraPadding = padding }
    fun setMinWidth(width: Int) { minWidth = width }

    /**
     * The space under the dialog notes: the banner offset and inset of the current layout.
     */
    val bannerOffsetSum: Float get() = bannerOffset + bannerInset

    /**
     * Returns buttonSize, which no ratio routine reassigns, so it stays 52 unless assigned
     * elsewhere.
     */
    fun getMaxButtonSizePortrait(): Int = buttonSize

    /**
     * Needs setScreenSize first; writes the ratio, diagonal and resolution as strings into three
     * settings keys and sends all three in one updateSettings call, with the resolution formatted
     * as "720 x 1280".
     */
    fun reportScreenInfo() {
        val ratioKey = SettingsKey.DEVICE_ASPECT_RATIO
        ratioKey.setValue(screenDims.ratio.toString())
        val diagonalKey = SettingsKey.DEVICE_DIAGONAL
        diagonalKey.setValue(screenDims.diagonal.toString())
        val resolutionKey = SettingsKey.DEVICE_WIDTH_HEIGHT
        resolutionKey.setValue("${screenDims.width} x ${screenDims.height}")
        ServiceManager.getInstance().serviceApi.updateSettings(listOf(ratioKey, diagonalKey, resolutionKey))
    }

    /**
     * Stores the screen geometry for later ratio lookups; the diagonal uses the physical
     * xdpi/ydpi, not density, which only feeds the logged dpi value.
     */
    fun setScreenSize(widthPixels: Int, heightPixels: Int, density: Float, xdpi: Float, ydpi: Float) {
        val dpi = Math.round(160 * density)
        val widthInches = widthPixels.toFloat() / xdpi
        val heightInches = heightPixels.toFloat() / ydpi
        // Example: 480 x 800 at xdpi = ydpi = 240 gives 2.0 by 3.33 inches, so the diagonal is
        // sqrt(15.11), about 3.89.
        val diagonal = Math.sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()).toFloat()
        // Float division: 480 x 800 gives 0.6f, 720 x 1280 gives 0.5625f. A zero height yields
        // Infinity or NaN instead of throwing, and such a ratio matches no branch, so it falls to
        // the fallback layout.
        val ratio = widthPixels.toFloat() / heightPixels.toFloat()
        screenDims = GameScreen(widthPixels, heightPixels, diagonal, ratio, density, xdpi, ydpi)
        if (AppLog.enabled) {
            Logger.logDebugTagged("app", "RATIO: $widthPixels x $heightPixels, dpi=$dpi, diagonal=$diagonal, ratio=$ratio")
        }
    }

    /**
     * Same as applyLayoutForRatio; setScreenSize must already have run.
     */
    fun refreshLayout() {
        applyLayoutForRatio()
    }

    /**
     * This accessor, the instance field and current() all return the same singleton.
     */
    @JvmStatic
    fun getInstance(): BoardLayout {
        return this
    }

    @JvmField val instance: BoardLayout = this

    @JvmStatic
    fun current(): BoardLayout = this

    fun applyLayoutForRatio() {
        // screenScale goes back to 0 only on this path; offsetLeft always does, so the += in the
        // 0.75 and 0.6 branches starts from 0 on every refresh.
        if (!ConsentChecks.isNever) {
            screenScale = 0.0f
        }
        offsetLeft = 0.0f
        // This language choice must come before the dispatch, because the 0.75 routine overwrites
        // both values with 352 x 112 whatever the language.
        if (!Lang.isRtlOnly() && !Lang.isSpanishOrPortuguese()) {
            screenWidthDp = 480.0f
            screenHeightDp = 152.0f
        } else {
            screenWidthDp = 416.0f
            screenHeightDp = 132.0f
        }
        val ratio = screenDims.ratio
        // Exact float equality, so a ratio such as 1080 / 2220 matches none of these and takes the
        // fallback; each routine runs before its LayoutEvents callback, so listeners see the new
        // values.
        if (ratio == 0.75f) {
            initDimsForRatio075()
            LayoutEvents.onRatio75()
        } else if (ratio == 0.6f) {
            initDimsForRatio06()
            LayoutEvents.onRatio6()
        } else if (ratio == 0.625f) {
            initDimsForRatio0625()
            LayoutEvents.onRatio625()
        } else if (ratio == 0.5625f) {
            initDimsForRatio05625()
            LayoutEvents.onRatio5625()
        } else if (ratio == 0.5859375f) {
            initDimsForRatio05859()
            LayoutEvents.onRatio586()
        } else if (tallRatios.contains(ratio)) {
            initDimsForRatioFallback()
            LayoutEvents.onRatioFallback()
        } else {
            initDimsForRatioFallback()
            LayoutEvents.onRatioFallback()
        }
    }

    /**
     * Layout for 4:3 screens; screenWidthDp/screenHeightDp are set here after
     * applyLayoutForRatio's language choice, so they win.
     */
    private fun initDimsForRatio075() {
        baseOffset = 0
        // With the default iconSize of 50 this is 250; the other routines use seven icons, giving
        // 350.
        contentWidth = iconSize * 5
        topHeight = 80
        gapMedium = 20
        rowHeightU = 112
        bottomHeight = 120
        bottomMargin = 110
        topPadding = 0
        marginSmall = 10
        sideMargin = 8
        columnGap = 20
        labelHeight = 34
        leftInset = 60
        rowGap = 60
        rightInset = 60
        buttonHeight = 100
        previewWidth = 320
        pieceOffset = 50
        cellHeight = 110
        knobGap = 6
        ringWidth = 0
        pipSize = 10
        pipGap = 100
        // RTL-only languages get a shorter cell (90 instead of 110) and no knob gap.
        if (Lang.isRtlOnly()) {
            knobGap = 0
            cellHeight = 90
        }
        innerSpacing = 10
        topOffset = 80
        // offsetLeft was just zeroed, so this gives 80 and contentTop becomes 96; keyBase below
        // becomes 110.
        offsetLeft += 80f
        contentTop = offsetLeft + 16
        // Reads topBarHeight as it stands now. The 0.625 branch sets topBarHeight to 90 and the
        // 240 x 320 branch sets it to 86, so these values carry into later calls.
        headerHeight = screenScale + topBarHeight + 20
        scoreHeight = 300.0f
        topBarGap = 60.0f
        stripeScale = 0.0f
        footerScale = 0.0f
        footerGap = 6.0f
        overlayWidth = 340
        overlayHeight = 414
        middleSpacing = 40
        rowGapSmall = 10
        boardPixels = 384
        boardWidthMid = 130
        boardWidthSmall = 160
        iconPadding = 12
        chipSize = 40
        shadowHeight = 46
        bannerHeight = 50
        sliderWidth = 40
        sliderHeight = 40
        dividerGap = 6
        insetSmall = 6
        chipPad = 180
        keyWidth = 20
        keyHeight = 20
        keyGap = 60
        keyBase = contentTop + 14
        keyPad = 30
        keyInset = 20
        // Only this routine assigns overlayAlpha, so a value given to setOverlayAlpha is replaced
        // by 22 on the next 4:3 refresh.
        overlayAlpha = 22.0f
        screenWidthDp = 352.0f
        screenHeightDp = 112.0f
        smallPad = if (Lang.isRtlOnly()) 0.0f else 0.0f
        smallPadSize = if (Lang.isRtlOnly()) 0.0f else 0.0f
        bannerGap = 0.0f
        // bannerOffsetSum becomes 100 + 38 = 138 on this path.
        bannerOffset = 100.0f
        bannerInset = 38.0f
        // 240 / 320 is also exactly 0.75, so this small-screen case can only be reached inside
        // this routine.
        if (screenDims.width == 240 && screenDims.height == 320) {
            if (AppLog.enabled) {
                Logger.logDebugTagged("app", "Ratio initDimsForRatio4to3 240/320 : 4/3")
            }
            leftInset = 40
            rightInset = 80
            buttonHeight = 40
            pieceOffset = 0
            rowGap = 60
            cellHeight = 70
            knobGap = 12
            topOffset = 60
            // Undoes the +80 from above, so contentTop is 16; keyBase was already computed as 110
            // and is not recomputed here.
            offsetLeft = 0.0f
            contentTop = 0.0f + 16
            // 10 above the default 76, the same on every refresh.
            topBarHeight = 86.0f
            // With screenScale at 0 this gives 0 + 86 + 20 = 106.
            headerHeight = screenScale + topBarHeight + 20
        }
    }

    /**
     * Layout for 0.6 screens such as 480 x 800.
     */
    private fun initDimsForRatio06() {
        if (AppLog.enabled) {
            Logger.logDebugTagged("app", "Ratio initDimsForRatio5to3")
        }
        baseOffset = 0
        contentWidth = iconSize * 7
        topHeight = 30
        gapMedium = 12
        rowHeightU = 54
        bottomHeight = 54
        bottomMargin = 40
        marginSmall = 20
        sideMargin = 20
        columnGap = 30
        labelHeight = 34
        leftInset = 8
        rowGap = 60
        rightInset = 60
        buttonHeight = 44
        cellHeight = 46
        innerSpacing = 10
        // Reads topBarHeight as the earlier routines left it: 76 + 16 = 92 with the default and
        // screenScale at 0.
        headerHeight = screenScale + topBarHeight + 16
        // offsetLeft is 0 after the reset, so this gives 20, contentTop 40 and keyBase 54.
        offsetLeft += 20f
        contentTop = offsetLeft + 20
        topOffset = 30
        boardPixels = 500
        bannerHeight = 60
        shadowHeight = 0
        boardWidthMid = 136
        boardWidthSmall = 186
        iconPadding = 10
        labelWidth = 40
        insetSmall = 16
        middleSpacing = 44
        rowGapSmall = 16
        chipPad = 180
        keyWidth = 20
        keyHeight = 20
        keyGap = 60
        keyBase = contentTop + 14
        keyPad = 30
        keyInset = 24
    }

    /**
     * Layout for 0.625 screens.
     */
    private fun initDimsForRatio0625() {
        columnGap = 34
        labelHeight = 34
        leftInset = 10
        rowGap = 60
        baseOffset = 0
        contentWidth = iconSize * 7
        topHeight = 34
        bottomHeight = 54
        bottomMargin = 40
        topPadding = 40
        marginSmall = 20
        sideMargin = 16
        rightInset = 80
        buttonHeight = 44
        cellHeight = 60
        // RTL-only languages get a 50 cell height and no ring width; both cases set knobGap to 10.
        if (Lang.isRtlOnly()) {
            cellHeight = 50
            knobGap = 10
            ringWidth = 0
        } else {
            knobGap = 10
            ringWidth = 6
        }
        innerSpacing = 10
        topOffset = 30
        // Computed before topBarHeight is set to 90 two lines down: the first 0.625 call with the
        // default gives 76 + 10 = 86, and a later refresh gives 90 + 10 = 100.
        headerHeight = screenScale + topBarHeight + 10
        // offsetLeft is not incremented on this path, so this is 0 + 36 = 36 and keyBase is 50.
        contentTop = offsetLeft + 36
        topBarHeight = 90.0f
        bannerHeight = 70
        shadowHeight = 10
        iconPadding = 14
        boardWidthMid = 142
        boardWidthSmall = 190
        middleSpacing = 44
        rowGapSmall = 14
        boardPixels = 504
        chipPad = 180
        keyWidth = 20
        keyHeight = 20
        keyGap = 60
        keyBase = contentTop + 14
        keyPad = 30
        keyInset = 14
        // smallPad and smallPadSize are only given non-zero values here: 6 and 16, or 0 and 8 for
        // RTL-only languages.
        smallPad = if (Lang.isRtlOnly()) 0.0f else 6.0f
        smallPadSize = if (Lang.isRtlOnly()) 8.0f else 16.0f
        bannerGap = 14.0f
        // bannerInset is not set here, so bannerOffsetSum is 30 plus whatever bannerInset holds:
        // 36 with the default 6, or 68 after a 0.75 call.
        bannerOffset = 30.0f
    }

    /**
     * Layout for 0.5625 screens such as 720 x 1280; the only routine that changes contentMaxWidth
     * (480 - 30 = 450), stripeWidth, lineSpacing and bannerPad.
     */
    private fun initDimsForRatio05625() {
        contentMaxWidth = REFERENCE_WIDTH - 30
        stripeWidth = 300
        rightInset = 80
        columnGap = 30
        buttonHeight = 22
        labelHeight = 22
        leftInset = 0
        rowGap = 44
        baseOffset = 0
        contentWidth = iconSize * 7
        topHeight = 30
        gapMedium = 24
        rowHeightU = 34
        bottomHeight = 26
        bottomMargin = 18
        marginSmall = 10
        sideMargin = 10
        cellHeight = 12
        pipSize = 20
        pipGap = 30
        innerSpacing = 20
        headerHeight = screenScale + topBarHeight + 14
        lineSpacing = 16
        // contentTop is 0 + 14 = 14 and keyBase 28.
        contentTop = offsetLeft + 14
        bannerHeight = 80
        shadowHeight = 0
        middleSpacing = 50
        rowGapSmall = 20
        chipPad = 180
        keyWidth = 36
        keyHeight = 20
        keyGap = 60
        keyBase = contentTop + 14
        keyPad = 50
        keyInset = 24
        bannerPad = 16.0f
    }

    /**
     * Layout for 0.5859375 screens.
     */
    private fun initDimsForRatio05859() {
        baseOffset = 0
        contentWidth = iconSize * 7
        topHeight = 30
        bottomHeight = 30
        bottomMargin = 40
        marginSmall = 20
        sideMargin = 20
        columnGap = 30
        labelHeight = 34
        leftInset = 0
        rowGap = 60
        rightInset = 60
        buttonHeight = 44
        cellHeight = 46
        // Only RTL-only languages reassign these two; otherwise knobGap and ringWidth keep their
        // defaults or whatever an earlier routine set.
        if (Lang.isRtlOnly()) {
            knobGap = 14
            ringWidth = 4
        }
        innerSpacing = 10
        headerHeight = screenScale + topBarHeight + 10
        // contentTop 16 and keyBase 30 here.
        contentTop = offsetLeft + 16
        topOffset = 30
        boardPixels = 530
        bannerHeight = 70
        shadowHeight = 0
        iconPadding = 14
        boardWidthSmall = 190
        middleSpacing = 50
        rowGapSmall = 16
        chipPad = 180
        keyWidth = 26
        keyHeight = 20
        keyGap = 60
        keyBase = contentTop + 14
        keyPad = 30
        keyInset = 24
    }

    /**
     * Shared by tall ratios and every unmatched ratio; close to the 0.5625 routine but with
     * different pip, key and bottom sizes, and it leaves contentMaxWidth, stripeWidth and
     * bannerPad as they are.
     */
    private fun initDimsForRatioFallback() {
        rightInset = 60
        columnGap = 30
        buttonHeight = 22
        labelHeight = 22
        leftInset = 0
        rowGap = 44
        baseOffset = 0
        contentWidth = iconSize * 7
        topHeight = 30
        bottomHeight = 20
        bottomMargin = 18
        marginSmall = 10
        sideMargin = 10
        cellHeight = 12
        pipSize = 10
        pipGap = 34
        innerSpacing = 20
        headerHeight = screenScale + topBarHeight + 14
        lineSpacing = 16
        contentTop = offsetLeft + 14
        bannerHeight = 80
        shadowHeight = 0
        middleSpacing = 50
        rowGapSmall = 20
        chipPad = 180
        keyWidth = 30
        keyHeight = 20
        keyGap = 60
        keyBase = contentTop + 14
        keyPad = 40
        keyInset = 24
    }

    val baseHeight: Float get() {
        return 186.0f
    }

    val defaultGap: Int get() {
        return 90
    }

    /**
     * Scale per dedicated ratio: 0.75 gives 0.75, 0.6 gives 0.9, 0.625 gives 0.85, and any other
     * ratio, including 0.5625, gives 1.0.
     */
    val ratioScale: Float
        get() {
            val ratio = screenDims.ratio
            if (ratio == 0.75f) {
                return 0.75f
            }
            if (ratio == 0.6f) {
                return 0.9f
            }
            if (ratio == 0.625f) {
                return 0.85f
            }
            return 1.0f
        }

    /**
     * 210 for a GRAND_MASTER rank, otherwise the same 186 as baseHeight; reads the profile on
     * every call.
     */
    val grandMasterHeight: Float get() {
        val rank = PlayerProfile.getInstance().rank
        if (rank == PlayerProfile.Rank.GRAND_MASTER) {
            return 210.0f
        }
        return 186.0f
    }

    /**
     * 100 for a GRAND_MASTER rank, otherwise the same 90 as defaultGap.
     */
    val grandMasterGap: Int get() {
        val rank = PlayerProfile.getInstance().rank
        if (rank == PlayerProfile.Rank.GRAND_MASTER) {
            return 100
        }
        return 90
    }

    /**
     * Returns dropdownHeight, 14.
     */
    val dividerSpan: Int get() {
        return dropdownHeight
    }

    /**
     * Returns dropdownWidth, 72.
     */
    val cardSpan: Int get() {
        return dropdownWidth
    }

    fun getToolbarHeight(): Float {
        return this.toolbarHeight
    }

    fun getToolbarPadding(): Float {
        return toolbarPadding
    }

    fun getToolbarGap(): Float {
        return toolbarGap
    }

    fun getToolbarInset(): Float {
        return toolbarInset
    }

    /**
     * toolbarHeight + board margin + toolbarInset, for example 22 + 62 + 6 = 90 for 8x8 with a
     * non-compact style, or 22 + 48 + 6 = 76 for 9x9 with a compact style.
     */
    fun getToolbarTotal(): Float {
        val boardMargin = getBoardMargin()
        val sum = toolbarHeight + boardMargin
        return sum + toolbarInset
    }

    // Margin depends on the board size and on the checker style
    fun getBoardMargin(): Float {
        // Compact styles are 4 to 6 smaller; 6x7, 7x7 and any other size share the 62/68 pair.
        return when (GameSettings.getBoardSize()) {
            BoardSize.BOARD_6x7, BoardSize.BOARD_7x7 ->
                if (GameSettings.getCheckerSet().style.isCompact()) 62.0f else 68.0f
            BoardSize.BOARD_8x8 ->
                if (GameSettings.getCheckerSet().style.isCompact()) 56.0f else 62.0f
            BoardSize.BOARD_9x9 ->
                if (GameSettings.getCheckerSet().style.isCompact()) 48.0f else 52.0f
            else ->
                if (GameSettings.getCheckerSet().style.isCompact()) 62.0f else 68.0f
        }
    }

    /**
     * True for every ratio except exactly 0.75.
     */
    fun isNotThreeQuarter(): Boolean {
        val ratio = screenDims.ratio
        return ratio != 0.75f
    }

    /**
     * Any ratio other than 0.75 counts as compact; at 0.75 it is compact only when the language is
     * not RTL-only, not Spanish or Portuguese, and not French.
     */
    fun isCompactLayout(): Boolean {
        val ratio = screenDims.ratio
        if (ratio != 0.75f) {
            return true
        }
        if (!Lang.isRtlOnly()) {
            if (!Lang.isSpanishOrPortuguese()) {
                return Lang.getCode() !== Lang.Language.FR
            }
        }
        return false
    }

    /**
     * 0.75 screens always count as short; others only when the diagonal is under 3.5 inches, so
     * the 3.89-inch 480 x 800 example is not short.
     */
    fun isShortScreen(): Boolean {
        val ratio = screenDims.ratio
        if (ratio != 0.75f) {
            val diagonal = screenDims.diagonal
            if (!(diagonal < 3.5)) {
                return false
            }
        }
        return true
    }

    /**
     * Uses the physical diagonal from setScreenSize, so 6.8 inches or more.
     */
    fun isLargeScreen(): Boolean {
        val diagonal = screenDims.diagonal
        return diagonal >= 6.8f
    }

    /**
     * Exact float membership, so a ratio must equal one of the listed values to the last bit.
     */
    fun isSpecialRatio(): Boolean {
        val ratio = screenDims.ratio
        return tallRatios.contains(ratio)
    }

    /**
     * The set holds exactly the five ratios that have their own routine in applyLayoutForRatio.
     */
    fun isWideRatio(): Boolean {
        val ratio = screenDims.ratio
        return wideRatios.contains(ratio)
    }

    /**
     * 6x7 gives 372, 7x7 and any other size 434, and 8x8 and 9x9 432.
     */
    fun getBoardWidth(): Float {
        when (GameSettings.getBoardSize()) {
            BoardSize.BOARD_6x7 -> return 372.0f
            BoardSize.BOARD_7x7 -> return 434.0f
            BoardSize.BOARD_8x8, BoardSize.BOARD_9x9 -> return 432.0f
            else -> return 434.0f
        }
    }

    /**
     * 8x8 and 9x9 give 432; every other size gives 434.
     */
    fun getBoardHeight(): Float {
        when (GameSettings.getBoardSize()) {
            BoardSize.BOARD_8x8, BoardSize.BOARD_9x9 -> return 432.0f
            else -> return 434.0f
        }
    }

    /**
     * 418 for 6x7 and 480 for every other size.
     */
    val boardWidthExtra: Float get() {
        when (GameSettings.getBoardSize()) {
            BoardSize.BOARD_6x7 -> return 418.0f
            BoardSize.BOARD_7x7, BoardSize.BOARD_8x8 -> return 480.0f
            else -> return 480.0f
        }
    }

    /**
     * 480 for every board size.
     */
    val boardMaxHeight: Float get() {
        when (GameSettings.getBoardSize()) {
            BoardSize.BOARD_6x7 -> return 480.0f
            else -> return 480.0f
        }
    }

    /**
     * Removes 8 from the outer size, for example 432 - 8 = 424 for 8x8; the height getter below
     * does the same.
     */
    fun getBoardInnerWidth(): Float {
        return getBoardWidth() - 8
    }

    fun getBoardInnerHeight(): Float {
        return getBoardHeight() - 8
    }

    /**
     * The local copy reads the field once; both parts carry values from the last ratio routine
     * that set them.
     */
    fun getTopBarTotal(): Float {
        val topBarHeight = topBarHeight
        return topBarHeight + topBarGap
    }

    fun getScreenHeightDp(): Float {
        return screenHeightDp
    }

    fun getScreenWidthDp(): Float {
        return screenWidthDp
    }

    /**
     * 6 or 0 after a 0.625 call, 0 after a 0.75 call, and 14 before either runs.
     */
    fun getSmallPad(): Float {
        return smallPad
    }

    fun getBorderPad(): Float {
        return borderPad
    }

    fun getSmallPadSize(): Float {
        return smallPadSize
    }

    fun getBannerGap(): Float {
        return bannerGap
    }

    /**
     * 100 after the 0.75 routine, 30 after the 0.625 routine, and 8 before either runs.
     */
    fun getBannerOffset(): Float {
        return bannerOffset
    }

    fun getBannerInset(): Float {
        return bannerInset
    }

    /**
     * 16 once the 0.5625 routine has run, otherwise 10.
     */
    fun getBannerPad(): Float {
        return bannerPad
    }

    fun getTinyScale(): Float {
        return tinyScale
    }

    fun getTinyOffset(): Float {
        return tinyOffset
    }

    fun getSixteenthGap(): Int {
        return sixteenthGap
    }

    fun getBannerSize(): Float {
        return bannerSize
    }

    fun getBannerRows(): Int {
        return bannerRows
    }

    fun getBannerCols(): Int {
        return bannerCols
    }

    fun getBannerMargin(): Int {
        return bannerMargin
    }

    fun getBannerStep(): Int {
        return bannerStep
    }

    fun getBannerHeightInt(): Int {
        return bannerHeightInt
    }

    fun getBannerWidthInt(): Int {
        return bannerWidthInt
    }

    /**
     * Starts at 30; the 0.75 routine and setOverlayAlpha are the only writers here.
     */
    fun getOverlayAlpha(): Float {
        return overlayAlpha
    }

    fun setOverlayAlpha(f: Float) {
        overlayAlpha = f
    }

    fun getOverlayScale(): Float {
        return overlayScale
    }

    fun getOverlayOffset(): Float {
        return overlayOffset
    }

    fun getScoreBoxWidth(): Float {
        return scoreBoxWidth
    }

    fun getScoreBoxHeight(): Float {
        return scoreBoxHeight
    }

    fun getScoreBoxGap(): Float {
        return scoreBoxGap
    }

    fun getScoreBoxInset(): Float {
        return scoreBoxInset
    }

    /**
     * dropdownOffset is also a public field, so this returns the same value a direct read would.
     */
    fun getDropdownOffset(): Float {
        return dropdownOffset
    }
}
