package natives

/**
 * Values handed out by the native engine library, copied here once by Binder when it is created.
 * Empty until then.
 */
object NativeValues {
    /**
     * These are plain vars with no locking, and each setter overwrites the previous value.
     */
    private var unity: String = ""
    private var broadcastAccount: String = ""
    private var broadcastContainer: String = ""
    private var broadcastImage: String = ""
    private var broadcastVideo: String = ""

    fun setUnity(value: String) { unity = value }

    fun setBroadcastAccount(value: String) { broadcastAccount = value }
    /**
     * This is the only value read back here, and it holds whatever the last setBroadcastAccount
     * call stored.
     */
    fun getBroadcastAccount(): String = broadcastAccount

    fun setBroadcastContainer(value: String) { broadcastContainer = value }

    fun setBroadcastImage(value: String) { broadcastImage = value }

    fun setBroadcastVideo(value: String) { broadcastVideo = value }
}
