package game.tiles

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.graphics.Pixmap as Bitmap
import com.badlogic.gdx.graphics.Texture as ImageTexture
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
    pixmapFormat: Bitmap.Format = Bitmap.Format.RGBA4444,
    pixmapFilter: Bitmap.Filter = Bitmap.Filter.NearestNeighbour
) : Actor() {

    private val texture: ImageTexture

    init {
        width = rectWidth
        height = rectHeight
        x = posX
        y = posY
        // Fractional sizes are truncated for the bitmap, while width and height stay fractional,
        // so drawing stretches it slightly.
        val pixmap = Bitmap(rectWidth.toInt(), rectHeight.toInt(), pixmapFormat)
        pixmap.setColor(color)
        pixmap.setFilter(pixmapFilter)
        // Blending is off, so fill writes the color, alpha included, directly into the pixels.
        pixmap.setBlending(Bitmap.Blending.None)
        pixmap.fill()
        texture = ImageTexture(pixmap)
        // The bitmap can be freed once the texture is made from it.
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
