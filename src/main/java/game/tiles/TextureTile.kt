/*
 * Draws a half-star picture half a chip's height wide and a full chip high, mirrored according to
 * a win flag.
 */
package game.tiles

import app.ads.ResourcesManager
import app.checker.BoardLayout
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion

class TextureTile : Actor() {
    private lateinit var txtrReg: TextureRegion

    fun setHighlighted(win: Boolean) {
        width = BoardLayout.chipHeight / 2F
        height = BoardLayout.chipHeight.toFloat()
        txtrReg = ResourcesManager.instance.rateStarHalf
        // Flips only when the current flip differs from win, so afterwards isFlipX equals win.
        txtrReg.flip(win != txtrReg.isFlipX, false)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        batch!!.draw(
            txtrReg, x, y, originX, originY,
            width, height, scaleX, scaleY, rotation
        )
    }
}
