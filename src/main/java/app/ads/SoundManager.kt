/*
 * Loads the game's sound effects and a looping background track through libGDX and plays them only
 * while the matching flag is set. loadSounds has to run first, because every audio field stays
 * null until then and the play methods quietly skip null fields. All music control goes through
 * applyMusicAction and executeAction, and executeAction drops the action whenever musicOn is
 * false. setSoundOn and setMusicOn also write the flags to GameSettings, while the "Enabled"
 * setters change only the in-memory flags. fadeMusic runs a Timer task that lowers the volume on a
 * later thread tick.
 */
package app.ads

import app.debug.AppLog
import app.game.GameSettings
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.Timer

object SoundManager {
    // 🔊 SFX
    private var loseSound: Sound? = null
    private var gameWinSound: Sound? = null
    private var levelUpSound: Sound? = null
    private var mySoundMove: Sound? = null

    private var opponentMoveSound: Sound? = null
    private var menuClickSound: Sound? = null

    private var slideUpSound: Sound? = null
    private var slideDownSound: Sound? = null

    // 🎵 Background music
    private var music: Music? = null

    /**
     * Both flags start false, so nothing can be heard until a setter turns them on.
     */
    private var soundOn = false
    private var musicOn = false

    /**
     * Java callers can use either this method or the instance field, and both give back the same
     * object.
     */
    @JvmStatic
    fun getInstance(): SoundManager = this

    @JvmField val instance: SoundManager = this

    fun getMusic(): Music? = music

    private fun applyMusicAction(manager: SoundManager, music: Music?, action: PlaybackAction) {
        manager.executeAction(music, action)
    }

    private fun executeAction(music: Music?, action: PlaybackAction) {
        // This check covers STOP and PAUSE too, so while music is off no action runs;
        // setMusicOn(false) stops the music before it clears the flag.
        if (!musicOn) return
        // Errors thrown by the backend are only reported, so a failed play, pause or stop never
        // reaches the caller.
        try {
            when (action) {
                PlaybackAction.PLAY -> music?.play()
                PlaybackAction.PAUSE -> music?.pause()
                PlaybackAction.STOP -> music?.stop()
            }
        } catch (error: Exception) {
            AppLog.reportError(error)
        }
    }

    // ===============================
    // MUSIC FLAGS
    // ===============================

    fun isMusicOn() = musicOn
    fun isSoundOn() = soundOn

    // ===============================
    // LOAD
    // ===============================

    fun loadSounds() {
        // Files load in the order shown, and the first failure ends the block. For example, if
        // slide_up.wav fails, menuClickSound stays loaded while every later field and the music
        // stay null. Exceptions other than the two caught types propagate to the caller.
        try {

            if (AppLog.enabled) {
                Gdx.app.log("app", "SoundManager loaded started")
            }

            menuClickSound = Gdx.audio.newSound(Gdx.files.internal("sounds/menu_click.mp3"))
            slideUpSound = Gdx.audio.newSound(Gdx.files.internal("sounds/slide_up.wav"))
            slideDownSound = Gdx.audio.newSound(Gdx.files.internal("sounds/slide_down.wav"))
            loseSound = Gdx.audio.newSound(Gdx.files.internal("sounds/lose.wav"))
            gameWinSound = Gdx.audio.newSound(Gdx.files.internal("sounds/game_win.ogg"))
            levelUpSound = Gdx.audio.newSound(Gdx.files.internal("sounds/level_up.ogg"))
            mySoundMove = Gdx.audio.newSound(Gdx.files.internal("sounds/my_move.wav"))
            opponentMoveSound = Gdx.audio.newSound(Gdx.files.internal("sounds/opponent_move.wav"))


            // The music is streamed rather than held in memory like the effects. It loops, and its
            // volume is set here once to MUSIC_VOLUME.
            music = Gdx.audio.newMusic(Gdx.files.internal("bgr_music.wav"))
            music?.setLooping(true)
            music?.setVolume(MUSIC_VOLUME)

            if (AppLog.enabled) {
                Gdx.app.log("app", "SoundManager loaded finished")
            }
        } catch (error: NullPointerException) {
            AppLog.reportError(error)
        } catch (error: GdxRuntimeException) {
            AppLog.reportError(error)
        }
    }

    // ===============================
    // MUSIC CONTROL
    // ===============================

    fun playMusic(durationSeconds: Int? = null) {
        if (AppLog.enabled) {
            Gdx.app.log("app", "playMusic isMusicOn = $musicOn")
        }
        // Any duration of 60 or less stops the music instead of playing it, including zero and
        // negative values. So playMusic(30) stops it, while playMusic(90) or playMusic() plays it.
        if (durationSeconds != null && durationSeconds <= 60) {
            applyMusicAction(
                manager = this,
                music = getMusic(),
                action = PlaybackAction.STOP,
            )
            return
        }
        applyMusicAction(
            manager = this,
            music = getMusic(),
            action = PlaybackAction.PLAY,
        )
    }

    fun pauseMusic(durationSeconds: Int? = null) {
        // This uses the same 60-second threshold as playMusic: a short duration turns the pause
        // into a stop, which rewinds the track.
        if (durationSeconds != null && durationSeconds <= 60) {
            applyMusicAction(
                manager = this,
                music = getMusic(),
                action = PlaybackAction.STOP,
            )
            return
        }
        applyMusicAction(
            manager = this,
            music = getMusic(),
            action = PlaybackAction.PAUSE,
        )
    }

    fun stopMusic(durationSeconds: Int? = null) {
        // Both branches send STOP, so the argument does not change the result.
        if (durationSeconds != null && durationSeconds <= 60) {
            applyMusicAction(
                manager = this,
                music = getMusic(),
                action = PlaybackAction.STOP,
            )
            return
        }
        applyMusicAction(
            manager = this,
            music = getMusic(),
            action = PlaybackAction.STOP,
        )
    }

    /**
     * Lowers the playing music step by step over about a second, then pauses it and restores the
     * volume for the next playMusic.
     */
    fun fadeMusic() {
        val current = music ?: return
        // Nothing is scheduled unless the music is both enabled and currently playing.
        if (!musicOn || !current.isPlaying) return
        // The task starts with no delay and repeats every 0.1 s, taking 0.035 off the volume each
        // time. Starting from 0.35, the tenth run brings the volume to about zero, which triggers
        // the branch below roughly 0.9 s after scheduling.
        Timer.schedule(object : Timer.Task() {
            override fun run() {
                current.volume = (current.volume - MUSIC_VOLUME / FADE_STEPS).coerceAtLeast(0f)
                if (current.volume < 0.01f) {
                    cancel()
                    // pauseMusic() with no argument sends PAUSE. The volume is restored even if
                    // musicOn was cleared during the fade and the pause was skipped.
                    pauseMusic()
                    current.volume = MUSIC_VOLUME
                }
            }
        }, 0f, 1f / FADE_STEPS, FADE_STEPS)
    }

    // ===============================
    // SETTINGS
    // ===============================

    fun setSoundOn(value: Boolean) {
        // This only changes later effect calls and does not stop a sound that is already playing.
        this.soundOn = value
        // kept for the next run
        GameSettings.isSoundOn = value
    }

    fun setMusicOn(value: Boolean) {
        // The music follows the switch: it stops while the flag still lets it, and starts once on.
        if (!value) stopMusic()
        this.musicOn = value
        GameSettings.isMusicOn = value
        if (value) playMusic()
    }

    /**
     * Unlike setMusicOn, these setters neither write GameSettings nor start or stop the music.
     */
    fun setSoundEnabled(value: Boolean) {
        soundOn = value
    }

    fun setMusicEnabled(value: Boolean) {
        musicOn = value
    }

    /**
     * playClickSound, playButtonClick and playTapSound are identical: each plays the menu click at
     * volume 0.4.
     */
    fun playClickSound() {
        val sound = menuClickSound
        if (isSoundOn() &&
            sound != null
        ) {
            // Each call starts a new instance of the sound, so rapid taps overlap rather than
            // restart it.
            sound.play(0.4f)
        }
    }

    // alias
    fun playButtonClick() {
        val sound = menuClickSound
        if (isSoundOn() &&
            sound != null
        ) {
            sound.play(0.4f)
        }
    }

    fun playTapSound() {
        val sound = menuClickSound
        if (isSoundOn() &&
            sound != null
        ) {
            sound.play(0.4f)
        }
    }

    // Closing a dialog with the back key
    fun playBackSound() {
        val sound = slideDownSound
        if (isSoundOn() && sound != null) {
            sound.play(0.4f)
        }
    }

    /**
     * The result sounds follow the same pattern: they play only when sound is on and the file
     * loaded, always at volume 0.4.
     */
    fun playLose() {
        val sound = loseSound
        if (isSoundOn() && sound != null) {
            sound.play(0.4f)
        }
    }

    fun playGameWin() {
        val sound = gameWinSound
        if (isSoundOn() && sound != null) {
            sound.play(0.4f)
        }
    }

    fun playLevelUp() {
        val sound = levelUpSound
        if (isSoundOn() && sound != null) {
            sound.play(0.4f)
        }
    }

    fun playMyMove() {
        val sound = mySoundMove
        if (isSoundOn() && sound != null) {
            sound.play(0.4f)
        }
    }

    fun playOpponentMove() {
        val sound = opponentMoveSound
        if (isSoundOn() && sound != null) {
            sound.play(0.4f)
        }
    }

    // ===============================
    // DISPOSE
    // ===============================

    fun dispose() {
        // The first dispose that throws ends the chain. For example, if music.dispose() fails,
        // none of the effects are disposed.
        try {
            music?.dispose()
            menuClickSound?.dispose()
            slideUpSound?.dispose()
            slideDownSound?.dispose()
            loseSound?.dispose()
            gameWinSound?.dispose()
            levelUpSound?.dispose()
            mySoundMove?.dispose()
            opponentMoveSound?.dispose()

        } catch (error: NullPointerException) {
            AppLog.reportError(error)
        } catch (error: Exception) {
            AppLog.reportError(error)
        }
    }

    /**
     * This volume is applied at load and restored after a fade. FADE_STEPS divides both this
     * volume and one second, which gives the per-tick decrement and the tick interval.
     */
    private const val MUSIC_VOLUME = 0.35f
    private const val FADE_STEPS = 10

    /**
     * These are the only commands executeAction understands, and each maps directly to one Music
     * call.
     */
    private enum class PlaybackAction {
        PLAY,
        PAUSE,
        STOP,
    }
}
