package app.platform

import android.util.Log
import com.badlogic.gdx.Application
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx

/**
 * The one logging and platform facade of the game. Log lines go to android.util.Log; runnables
 * are queued on the libGDX render thread and exit requests go to the libGDX application. The
 * callers reach it under several names (app, instance, platform), all of which are this object,
 * and log through several spellings of the same few calls.
 */
object Logger {
    private const val TAG = "app"

    /**
     * The three aliases are the same object, so a level set through one is seen through all.
     */
    @JvmField
    val app: Logger = this

    @JvmField
    val instance: Logger = this

    @JvmField
    val platform: Logger = this

    /**
     * The level set by setLevel, with the values of Application.LOG_*; 0 means logging is off.
     */
    private var currentLevel: Int = Application.LOG_INFO

    /**
     * Gdx.files is set only once libGDX has started.
     */
    val files: Files
        get() = Gdx.files

    /**
     * Gdx.app is null before libGDX starts; the level is then only kept here.
     */
    fun setLevel(level: Int) {
        currentLevel = level
        Gdx.app?.logLevel = level
    }

    /**
     * Both getters return the level given to setLevel.
     */
    fun getLogLevel(): Int = currentLevel

    fun getDebugLevel(): Int = currentLevel

    /**
     * These log calls write whatever the level is; currentLevel only filters libGDX's own logging.
     */
    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun logMessage(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun logInfo(msg: String) {
        Log.i(TAG, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun logDebug(msg: String) {
        Log.d(TAG, msg)
    }

    fun logDebugTagged(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun warn(tag: String, msg: String, cause: Throwable?) {
        Log.w(tag, msg, cause)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    /**
     * A null msg falls back to the cause's text, and to an empty string when both are null.
     */
    fun error(tag: String, msg: String?, cause: Throwable?) {
        Log.e(tag, msg ?: cause?.toString() ?: "", cause)
    }

    fun logError(cause: Throwable) {
        Log.e(TAG, cause.toString(), cause)
    }

    fun logError(tag: String, msg: String, cause: Throwable?) {
        Log.e(tag, msg, cause)
    }

    /**
     * A null cause logs the text "null" without a stack trace.
     */
    fun exception(cause: Throwable?) {
        Log.e(TAG, cause?.toString() ?: "null", cause)
    }

    fun exception(tag: String, cause: Throwable?) {
        Log.e(tag, cause?.toString() ?: "null", cause)
    }

    /**
     * Writes out whatever the standard streams still buffer, so the log is complete.
     */
    fun flush() {
        System.out.flush()
        System.err.flush()
    }

    /**
     * All five post methods make the same call: the runnable runs on the render thread in a later
     * frame, never inline.
     */
    fun post(runnable: Runnable) {
        Gdx.app.postRunnable(runnable)
    }

    fun postRunnable(runnable: Runnable) {
        Gdx.app.postRunnable(runnable)
    }

    fun postToMain(runnable: Runnable) {
        Gdx.app.postRunnable(runnable)
    }

    fun runOnMain(runnable: Runnable) {
        Gdx.app.postRunnable(runnable)
    }

    fun runOnMainThread(runnable: Runnable) {
        Gdx.app.postRunnable(runnable)
    }

    /**
     * All three make the same libGDX exit request.
     */
    fun exitApp() {
        Gdx.app.exit()
    }

    fun exitGame() {
        Gdx.app.exit()
    }

    fun close() {
        Gdx.app.exit()
    }
}
