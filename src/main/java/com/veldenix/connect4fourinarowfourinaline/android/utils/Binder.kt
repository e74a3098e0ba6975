/*
 * Loads the native engine library when constructed and copies five strings from it into
 * NativeValues. If loading by name fails, it loads libengine.so by full path from the app's native
 * library directory. The external functions work only once one of these loads has succeeded.
 */
package com.veldenix.connect4fourinarowfourinaline.android.utils

import android.annotation.TargetApi
import android.content.Context
import app.platform.Logger
import natives.NativeValues

class Binder(context: Context) {

    /**
     * Declared above init because Kotlin runs initializers in order, and the fallback path reads
     * it.
     */
    private val appContext = context

    init {
        try {
            System.loadLibrary("engine")
        } catch (e: UnsatisfiedLinkError) {
            Logger.exception(e)
            // Fall back to loading the library from the app's native library directory
            val nativeLibraryDir = getNativeLibraryDir(appContext)
            Logger.info(nativeLibraryDir.toString())
            // A second UnsatisfiedLinkError here is not caught and leaves the constructor.
            System.load("$nativeLibraryDir/libengine.so")
        }
        NativeValues.setUnity(unity())
        NativeValues.setBroadcastAccount(broadcastAccount())
        NativeValues.setBroadcastContainer(broadcastContainer())
        NativeValues.setBroadcastImage(broadcastImage())
        NativeValues.setBroadcastVideo(broadcastVideo())
    }

    external fun broadcastAccount(): String

    external fun broadcastContainer(): String

    external fun broadcastImage(): String

    external fun broadcastVideo(): String

    external fun unity(): String

    external fun artsCreator(): String

    @TargetApi(9)
    fun getNativeLibraryDir(context: Context): String {
        return context.applicationInfo.nativeLibraryDir
    }
}
