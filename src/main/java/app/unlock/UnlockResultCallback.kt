/*
 * Passes a ServiceResultState on to an UnlockDialog. The state is logged and wrapped in a
 * ResultTask posted through Logger.app.postRunnable, so the dialog is called when that runnable
 * runs rather than inside the callback. SUCCESS completes the rewarded ad, INTERRUPTED shows the
 * interrupted message, and every other state, null included, shows the online game error.
 */
package app.unlock

import app.debug.AppLog
import app.platform.Logger
import com.veldenix.shared.corebridge.ServiceResultState
import com.veldenix.shared.sam.CallbackResult

class UnlockResultCallback<T>(
    private val dialog: UnlockDialog
) : CallbackResult<ServiceResultState> {

    override fun onResult(state: ServiceResultState) {
        handleResult(state)
    }

    fun handleResult(state: ServiceResultState?) {
        if (AppLog.enabled) Logger.app.log("app", "UnlockDialog: onResult $state")
        Logger.app.postRunnable(
            UnlockResultCallback.ResultTask(
                state = state,
                dialog = dialog
            )
        )
    }

    class ResultTask(
        private val state: ServiceResultState?,
        private val dialog: UnlockDialog
    ) : Runnable {
        override fun run() {
            when (state) {
                ServiceResultState.SUCCESS ->
                    dialog.onRewardedAdCompleted()
                ServiceResultState.INTERRUPTED ->
                    dialog.showInterrupted()
                else ->
                    dialog.showOnlineGameError()
            }
        }
    }
}
