package game.tiles

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch

/**
 * Non-touchable rectangle filled with a single color.
 */
class ColorRect @JvmOverloads constructor(
    posX: Float,
    posY: Float,
    rectWidth: Float,
    rectHeight: Float,
    color: Color,
    pixmapFormat: Pixmap.Format = Pixmap.Format.RGBA4444,
    pixmapFilter: Pixmap.Filter = Pixmap.Filter.NearestNeighbour
) : Actor() {

    private val texture: Texture

    init {
        width = rectWidth
        height = rectHeight
        x = posX
        y = posY
        // Fractional sizes are truncated for the pixmap, while width and height stay fractional,
        // so drawing stretches it slightly.
        val pixmap = Pixmap(rectWidth.toInt(), rectHeight.toInt(), pixmapFormat)
        pixmap.setColor(color)
        pixmap.setFilter(pixmapFilter)
        // Blending is off, so fill writes the color, alpha included, directly into the pixels.
        pixmap.setBlending(Pixmap.Blending.None)
        pixmap.fill()
        texture = Texture(pixmap)
        // The pixmap can be freed once the texture is made from it.
        pixmap.dispose()
        touchable = Touchable.disabled
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.draw(texture, x, y, width, height)
    }

    // Taken off its stage (or the stage is disposed), the rectangle is not drawn again.
    override fun setStage(stage: Stage?) {
        if (stage == null && this.stage != null) texture.dispose()
        super.setStage(stage)
    }

    override fun toString(): String = "pos{$x, $y} w = $width, h =$height"
}
