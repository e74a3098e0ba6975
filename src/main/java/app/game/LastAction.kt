package app.game

/**
 * Why the player last left the game screen for something else (a full-screen ad, a page outside
 * the app, the share sheet, a Play services screen). While one of these runs, leaving the activity
 * is taken as temporary.
 */
enum class LastAction {
    /**
     * A full-screen ad covers the activity, so the pause it causes is expected.
     */
    AD_FULLSCREEN_SHOWING,
    OUTSIDE_APP,
    SHARE,
    ONLINE_SERVICE
}
