package app.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle

/**
 * Label styles built in code, for labels that take no style from a skin.
 */
object LabelStyles {
    /**
     * A new style drawing with bitmapFont in color; each call returns its own instance.
     */
    fun create(bitmapFont: BitmapFont, color: Color): LabelStyle = LabelStyle(bitmapFont, color)
}
