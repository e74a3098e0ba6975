/*
 * Runs the Google User Messaging Platform consent flow and reports a Boolean to the caller.
 * showConsentUMP stores the consent information on the launcher, requests an update, then shows
 * the consent form if the platform requires one. Every outcome passes through one guarded
 * callback, and AGREED is saved in GameSettings when ads may be requested.
 * showConsentUpdateOptionsUMP opens the privacy options form on its own.
 */
package com.veldenix.connect4fourinarowfourinaline.android.api

import android.content.Context
import app.game.ConsentState
import app.game.GameSettings
import com.veldenix.connect4fourinarowfourinaline.android.AndroidLauncher
import com.veldenix.shared.sam.CallbackResult
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import app.platform.Logger

class ConsentUMP {

    fun showConsentUMP(
        launcher: AndroidLauncher,
        onResult: CallbackResult<Boolean>
    ) {
        // The caller is answered once, by whichever result comes first.
        var answered = false
        // The flag lives in the enclosing call, so the failure listener, the form callback and the
        // check below all share it; every call after the first is dropped.
        val onDisplayRes = CallbackResult<Boolean> { if (!answered) { answered = true; onResult.onResult(it) } }

        val consentRequestParams = ConsentRequestParameters.Builder().build()
        // Kept on the launcher because the form callback and the check below read it after this
        // method sets it.
        launcher.consentInfoUMP = UserMessagingPlatform.getConsentInformation(launcher)
        if (launcher.consentInfoUMP == null) {
            onDisplayRes.onResult(false)
            return
        }

        launcher.consentInfoUMP.requestConsentInfoUpdate(launcher, consentRequestParams,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(launcher) { formError ->
                    Logger.info("start UMP consent")
                    if (formError != null) {
                        Logger.error("${formError.errorCode}, msg: ${formError.message}")
                        onDisplayRes.onResult(false)
                    } else {
                        // true is still reported when ads cannot be requested; it means the flow
                        // ended without a form error, not that consent was given.
                        if (launcher.consentInfoUMP.canRequestAds()) {
                            GameSettings.getInstance().setConsentStatus(ConsentState.AGREED)
                        }
                        onDisplayRes.onResult(true)
                    }
                }
            },
            { requestConsentFormError ->
                onDisplayRes.onResult(false)
                // false is sent before this null check, so the caller hears of the failure even
                // when no error object comes.
                if (requestConsentFormError != null) {
                    Logger.error("${requestConsentFormError.errorCode}, msg: ${requestConsentFormError.message}")
                }
            })

        // Consent may already be stored from an earlier session
        if (launcher.consentInfoUMP.canRequestAds()) {
            // This check runs right after the asynchronous request starts; the form callback's
            // later result is then not passed on.
            Logger.info("UMP consent already obtained previously")
            GameSettings.getInstance().setConsentStatus(ConsentState.AGREED)
            onDisplayRes.onResult(true)
        }

    }

    /**
     * Opens the privacy options form; true when it is dismissed without an error, false with the
     * error logged.
     */
    fun showConsentUpdateOptionsUMP(
        launcher: AndroidLauncher,
        onDisplayRes: CallbackResult<Boolean>
    ) {

        Logger.info("start UMP update consent options")
        UserMessagingPlatform.showPrivacyOptionsForm(launcher) { formError ->
            Logger.info("UMP update consent options dismissed")
            if (formError != null) {
                Logger.error("${formError.errorCode}, msg: ${formError.message}")
                onDisplayRes.onResult(false)
            } else {
                onDisplayRes.onResult(true)
            }
        }

    }

    private fun printLogs(applicationContext: Context) {
    }
}
