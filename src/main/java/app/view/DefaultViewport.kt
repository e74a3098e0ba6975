package app.view

import com.badlogic.gdx.utils.viewport.ExtendViewport

/**
 * The viewport for every screen shape without a dedicated layout: it keeps the reference aspect
 * and extends the world along the longer side, so nothing is stretched or cut off.
 */
class DefaultViewport(worldWidth: Float, worldHeight: Float) : ExtendViewport(worldWidth, worldHeight)
