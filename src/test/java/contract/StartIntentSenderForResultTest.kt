/*
 * Checks the StartIntentSenderForResult contract. createIntent must wrap the request under the
 * AndroidX intent-sender action and extra. parseResult must return the result code together with
 * the very Intent it was given.
 */
package contract

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import androidx.activity.result.IntentSenderRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartIntentSenderForResultTest {
    @Test
    fun buildsTheIntentAndParsesTheResult() {
        val context = RuntimeEnvironment.getApplication()
        // FLAG_IMMUTABLE is required for PendingIntent on newer Android versions; only its
        // IntentSender is used.
        val sender = PendingIntent.getActivity(context, 0, Intent("pay"), PendingIntent.FLAG_IMMUTABLE).intentSender
        val request = IntentSenderRequest.Builder(sender).build()
        val contract = StartIntentSenderForResult()

        val intent = contract.createIntent(context, request)
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", intent.action)
        assertEquals(sender, intent.getParcelableExtra<IntentSenderRequest>(
            "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST")!!.intentSender)

        val data = Intent()
        val result = contract.parseResult(Activity.RESULT_OK, data)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // assertSame: the data Intent is passed through, not copied.
        assertSame(data, result.data)
    }
}
