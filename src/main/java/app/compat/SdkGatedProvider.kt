/*
 * Chooses the default Random: when the Android SDK level is unknown or at least 34 it returns a
 * PlatformThreadLocalRandom, otherwise the inherited one. The level is read once, reflectively,
 * when SdkVersion is first used.
 */
package app.compat

import app.platform.PlatformImplementations
import kotlin.random.Random
import modern.PlatformThreadLocalRandom

internal open class SdkGatedProvider : PlatformImplementations() {

    private fun isSdkUnknownOrAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    override fun defaultPlatformRandom(): Random =
            if (isSdkUnknownOrAtLeast(34)) {
                PlatformThreadLocalRandom()
            } else {
                super.defaultPlatformRandom()
            }

    // Reads the Android SDK level reflectively; stays null when not running on Android
    private object SdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            // Zero or negative levels become null, so they count as unknown and take the newer
            // path.
            null
        }?.takeIf { it > 0 }
    }
}
