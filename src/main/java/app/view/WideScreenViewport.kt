package app.view

import com.badlogic.gdx.utils.viewport.StretchViewport

/**
 * The viewport for the ratios BoardLayout has a dedicated layout for: the reference world fills
 * the whole screen, and the layout's dimensions for that ratio make up for the stretch.
 */
class WideScreenViewport(worldWidth: Float, worldHeight: Float) : StretchViewport(worldWidth, worldHeight)
