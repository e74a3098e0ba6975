package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

/**
 * An [ActivityResultContract] that puts an [IntentSenderRequest] into an intent
 * and returns the outcome as an [ActivityResult].
 */
class StartIntentSenderForResult :
        ActivityResultContract<IntentSenderRequest, ActivityResult>() {
    /**
     * Wraps the request as an extra on a fixed action, so the receiving side must read the same
     * action and extra keys.
     */
    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        return Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(EXTRA_INTENT_SENDER_REQUEST, input)
    }

    /**
     * Passes the result code and intent through unchanged; a null intent stays null in the
     * ActivityResult.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    /**
     * Both keys use the androidx strings, so intents built here match those built by the library
     * contract.
     */
    companion object {
        /**
         * An extra field of [ACTION_INTENT_SENDER_REQUEST]. This extra contains the [IntentSenderRequest].
         */
        private const val EXTRA_INTENT_SENDER_REQUEST =
            "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"

        /**
         * Action of the intent that carries the [IntentSenderRequest].
         */
        private const val ACTION_INTENT_SENDER_REQUEST =
            "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
    }
}
