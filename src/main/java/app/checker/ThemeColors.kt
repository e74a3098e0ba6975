/*
 * Fills a game theme with colours: each apply* override passes fixed hex strings to setters
 * inherited from GameTheme, and the get* overrides return background drawables, colours and file
 * or icon names. A few values are read from GameSettings at the moment the method runs: the board
 * size and theme colour name for the board title, and the current checker set's colours for the
 * checker highlight and piece colours. isDarkTheme() picks between dark and light variants of
 * text, contrast and primary colours.
 */
package app.checker

import board.BoardSize
import com.badlogic.gdx.graphics.Color
import app.game.GameSettings
import app.game.PieceColor
import com.badlogic.gdx.scenes.scene2d.utils.Drawable

class ThemeColors: GameTheme()
{
    override fun buildBoardTitle(): String
    {
        val themeColorName: String = GameSettings.boardTheme.colorName
        val boardSize: BoardSize = GameSettings.boardSize
        // Columns come before rows, so an 8-column, 10-row board whose theme colour name is "blue"
        // gives board_8x10_blue.
        return "board_${boardSize.columns}x${boardSize.rows}_$themeColorName"
    }
    /**
     * Array positions map to files background_0.jpg through background_10.jpg, except position 9,
     * which is background_9.png; the nested templates only join literals.
     */
    override fun getBackgroundImages() = arrayOf(
        "${"background"}_${"0"}${".jpg"}",
        "${"background"}_${"1"}${".jpg"}",
        "${"background"}_${"2"}${".jpg"}",
        "${"background"}_${"3"}${".jpg"}",
        "${"background"}_${"4"}${".jpg"}",
        "${"background"}_${"5"}${".jpg"}",
        "${"background"}_${"6"}${".jpg"}",
        "${"background"}_${"7"}${".jpg"}",
        "${"background"}_${"8"}${".jpg"}",
        "${"background"}_${"9"}${".png"}",
        "${"background"}_${"10"}${".jpg"}")
    override fun getSettingsIconName(): String = "ic_settings"
    /**
     * Dark themes get opaque white; light themes get black whose alpha is SHADE_ALPHA.
     */
    override fun getPrimaryColor(): Color = if (isDarkTheme()) Color(1f, 1f, 1f, 1f) else Color(0f, 0f, 0f, SHADE_ALPHA)
    /**
     * Every dark/light choice in this class calls this; returning false here makes each of them
     * take its light value, such as the title colour #14323d and white button text.
     */
    open fun isDarkTheme(): Boolean = false
    override fun getButtonBackground(): Drawable? = defaultBackground()
    override fun getDialogBackground(): Drawable? = dialogPanelBackground()
    /**
     * Both branches build a new Color, so setting the alpha never touches the shared Color.WHITE.
     */
    override fun getTitleColor(): Color = (if (isDarkTheme()) Color(Color.WHITE) else Color.valueOf("#14323d")).apply { a = ROW_ALPHA }
    override fun getHeaderBackground(): Drawable? = defaultBackground()
    override fun getListBackground(): Drawable? = listPanelBackground()
    override fun getFooterBackground(): Drawable? = defaultBackground()
    override fun getHighlightBackground(): Drawable? = defaultBackground()
    override fun getOverlayBackground(): Drawable? = defaultBackground()
    override fun getPanelBackground(): Drawable? = defaultBackground()
    override fun applyButtonStyles()
    {
        setButtonHighlight("#eaff00")
        setButtonForeground("#ffffff")
        setButtonFill("#1cacc6")
        setButtonPressed("#eaff00")
        setButtonConfirm("#15b00a")
        setButtonBorder("ffffff")
        setButtonShadow("#00849C")
        // Button text is black on dark themes and white on light ones; all other button colours
        // are fixed.
        setButtonTextColor(if(isDarkTheme()) "#000000" else "#ffffff")
    }
    override fun applyPieceStyles()
    {
        setLabelTextColor(Color(Color.BLACK))
        setPiecePrimary("#ea2c00")
        setPieceSecondary("#1A232E")
        setPieceInverted("#1A232E")
        setPieceText("#121212")
        setPieceSelection("#eaff00")
        setGroupBorderShadow("#a3a1a1")
        setDarkMovedCell("#ffffff")
        setLightMovedCell("#ea2c00")
        setDisabledPiece("#15b00a")
        setHighlightReverse("#E8E8E8")

        setSelectedFigure("#eaff00")
        setHighlightAlt("#e89025")
        setLightSelectionShadow("#A1FFF0")
        setDarkSelectionShadow("#eaff00")
        setSelectedFigureBorderShadow("#15b00a")
    }
    override fun applyBorderStyles()
    {
        setLightPanelBorder("#004A7F")
        setDarkPanelBorder("#707070")
        setBorderShade("#000000")
        setBorderAccent("#0C961C")
        setBorderPositive("#15b00a")
        setBorderInfo("#1cacc6")
        setBorderLight("#D0E2EF")
    }
    override fun applyLabelStyles()
    {
        setLabelBackground("#F8F8F8")
        setLabelAccent("#fbc534")
        setLabelMuted("#828282")
    }
    override fun applyMenuStyles()
    {
        setMenuBackground("#484f58")
        setMenuText("#ffffff")
        setMenuActive("#9ae67c")
        setMenuHighlight("#f9f469")
    }
    override fun applyBoardStyles()
    {
        setBoardBase("#b4afaf")
        setBoardMuted("#bfbfbf")
        setBoardHint("#00f6ff")
        setBoardGold("#ffd634")
        setLineColor("#000000")
        setLineColorAlt("#eaff00")
        setRedColor("#7F200B")

        setGreenAccent("#6afa57")
        setBoundaryColor("#eaff00")
        // Contrast colours flip with the theme, white for light and black for dark; the hint
        // contrast, dialog contrast and title dark setters below follow the same rule.
        setBoardContrast(if(!isDarkTheme()) "#ffffff" else "#000000")

        // The checker highlight depends on the checker set read at call time: if either colour is
        // green or green_glow it is #f3ff0c, otherwise #42ff08. For example, a set whose oColor is
        // green gives #f3ff0c whatever its xColor is.
        val checkerSet = GameSettings.checkerSet
        val xColor = checkerSet.xColor
        val oColor = checkerSet.oColor
        setCheckerHighlight(
            when
            {
                xColor == PieceColor.green -> "#f3ff0c"
                oColor == PieceColor.green -> "#f3ff0c"
                xColor == PieceColor.green_glow || oColor == PieceColor.green_glow -> "#f3ff0c"
                else -> "#42ff08"
            })

        // Piece colours come straight from each PieceColor's hex, so they follow the checker set
        // that is current when these styles are applied.
        setXPieceColor(GameSettings.checkerSet.xColor.hex)
        setOPieceColor(GameSettings.checkerSet.oColor.hex)
        setDarkRed("#9C280E")
        setBoardInfo("#1cacc6")
        setGreenMark("#57F64C")
        setRedMark("#EB5837")

        // Each shining colour is stored first and its alpha is set to 0.4 afterwards through the
        // getter; Color.valueOf returns a new Color, so no other colour is changed.
        setShiningRed(Color.valueOf("#EB5837"))
        shiningRed().a = 0.4f
        setShiningGreen(Color.valueOf("#57F64C"))
        shiningGreen().a = 0.4f
    }
    override fun applyScoreStyles()
    {
        setScoreAccent("#ffa633")
        // Only the score text differs between branches: black on dark themes, white on light ones;
        // accent, highlight and bonus are the same either way.
        if(isDarkTheme())
        {
            setScoreText("#000000")
            setScoreHighlight("#f6f338")
            setScoreBonus("#3bcfbf")
        }
        else
        {
            setScoreText("#FFFFFF")
            setScoreHighlight("#f6f338")
            setScoreBonus("#3bcfbf")
        }
    }
    override fun applyHintStyles()
    {
        setHintPanelBackground("#1a232e")
        setHintSecondaryBackground("#344955")
        setHintAccent("#3ca6b9")
        setHintText("#3ca6b9")

        setHintForeground("#ffffff")
        setHintShadow("#000000")
        setHintBorder("#ffffff")
        setHintDark("#000000")
        setHintMuted("#a3a3a3")
        setHintLight("#d3fcfd")
        setHintTitle("#ffffff")
        setHintHighlight("#eeef83")
        setHintContrast(if(isDarkTheme()) "#000000" else "#ffffff")
    }
    override fun applyDialogStyles()
    {
        setDialogPanelBackground("#344955")
        setDialogSecondaryBackground("#1a232e")
        setDialogBackdrop("#000000")
        setDialogPanelAccent("#3ca6b9")
        setDialogText("#ffffff")
        setDialogMuted("#d2cfcf")
        setDialogButtonText("#ffffff")
        setDialogBorderMuted("#adabab")

        setDialogLight("#CFD8E1")
        setDialogForeground("#ffffff")

        setDialogPositive("#a1d298")
        setDialogNeutral("#b0adad")
        setDialogNegative("#e0a2a2")
        setDialogContrast(if(!isDarkTheme()) "#ffffff" else "#000000")
    }
    override fun applyToastStyles()
    {
        setToastText("#FFF69B")
        setToastBorder("#9e9e9d")
        setToastSuccess("#15b00a")
        setToastAccent("#ffffff")
        setToastError("#b94333")
        setToastInfo("#15b00a")
    }
    override fun applyTooltipStyles() { setTooltipText("#A1FFF0") }
    override fun applyTitleStyles()
    {
        setTitleScore("#1cacc6")
        setTitleGold("#ea2c00")
        setTitleBest("#ea2c00")
        setTitleGuest("#15b00a")
        setTitleWhite("#ffffff")
        setTitleHighlight("#eaff00")
        setTitleDark(if(isDarkTheme()) "#000000" else "#ffffff")
    }
}
