/*
 * Under Robolectric the application has no topics API. Checks that TopicsManagerFutures.create
 * then returns null instead of a futures object.
 */
package ads.topics

import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TopicsManagerFuturesTest {
    @Test
    fun createAnswersNullWithoutTheTopicsApi() {
        val futures = TopicsManagerFutures.create(RuntimeEnvironment.getApplication())
        assertNull(futures)
    }
}
