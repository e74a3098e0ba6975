package app.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

/**
 * Single-colour drawables for dialog buttons, bars and backgrounds. Each call paints a Pixmap of
 * the given size, turns it into a Texture and disposes the Pixmap; the Texture lives as long as
 * the drawable that uses it. Needs the GL context, so call it on the render thread.
 */
object ColorTextures {
    /**
     * A width x height rectangle filled with color.
     */
    fun solidDrawable(width: Int, height: Int, color: Color): Drawable {
        // A zero or negative size is drawn as a single pixel instead.
        val pixmap = Pixmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Pixmap.Format.RGBA8888)
        pixmap.setColor(color)
        pixmap.fill()
        return toDrawable(pixmap)
    }

    /**
     * Background of the shop's price buttons: a plain rectangle in color.
     */
    fun createDrawable(width: Int, height: Int, color: Color): Drawable = solidDrawable(width, height, color)

    /**
     * Background of the unlock dialog's buttons: a plain rectangle in color.
     */
    fun buttonBackgDrawable(width: Int, height: Int, color: Color): Drawable = solidDrawable(width, height, color)

    /**
     * A rectangle in color with rounded corners; the radius is a quarter of the shorter side, so
     * a 480 x 60 button gets 15-pixel corners. The corners outside the arcs stay transparent.
     */
    fun createRoundedDrawable(width: Int, height: Int, color: Color): Drawable {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        // Integer division: a 30 x 30 button gets 7-pixel corners, and a side under 4 gets none.
        val radius = minOf(w, h) / 4
        val pixmap = Pixmap(w, h, Pixmap.Format.RGBA8888)
        // Without blending the colour is written as given, so a translucent colour stays even
        // where the rectangles and circles overlap.
        pixmap.blending = Pixmap.Blending.None
        pixmap.setColor(color)
        // A cross of two rectangles covers everything but the four corner squares, which the
        // circles fill up to the arc.
        pixmap.fillRectangle(radius, 0, w - 2 * radius, h)
        pixmap.fillRectangle(0, radius, w, h - 2 * radius)
        pixmap.fillCircle(radius, radius, radius)
        // The last pixel column is w - 1: for w = 480 and radius 15 the centre sits at x = 464.
        pixmap.fillCircle(w - 1 - radius, radius, radius)
        pixmap.fillCircle(radius, h - 1 - radius, radius)
        pixmap.fillCircle(w - 1 - radius, h - 1 - radius, radius)
        return toDrawable(pixmap)
    }

    private fun toDrawable(pixmap: Pixmap): Drawable {
        // Only the Pixmap is freed here; the Texture stays in GPU memory until it is disposed
        // through the drawable's region.
        val texture = Texture(pixmap)
        // The pixels are uploaded when the Texture is built, so the Pixmap is no longer needed.
        pixmap.dispose()
        return TextureRegionDrawable(TextureRegion(texture))
    }
}
