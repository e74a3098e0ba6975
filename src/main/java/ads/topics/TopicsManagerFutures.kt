/*
 * Wraps the suspending TopicsManager in a ListenableFuture API so callers that cannot suspend can
 * still ask for topics. create returns null when TopicsManager.obtain gives none; otherwise it
 * returns the private implementation, which runs each request as a coroutine and turns the result
 * into a future.
 */
package ads.topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class TopicsManagerFutures {

  abstract fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

  companion object {
    @JvmStatic
    fun create(context: Context): TopicsManagerFutures? {
      val topicsManager: TopicsManager? = TopicsManager.obtain(context)
      return if (topicsManager == null) {
        null
      } else {
        TopicsManagerApi33Impl(mTopicsManager = topicsManager)
      }
    }
  }

  private class TopicsManagerApi33Impl(private val mTopicsManager: TopicsManager) :
    TopicsManagerFutures() {

    override fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
      // Each call starts a new coroutine on the Main dispatcher. Cancelling the returned future
      // cancels that Deferred, and an exception from getTopics fails the future.
      return CoroutineScope(Dispatchers.Main).async {
        mTopicsManager.getTopics(request = request)
      }.asListenableFuture()
    }
  }
}
