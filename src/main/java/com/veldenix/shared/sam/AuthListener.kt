/*
 * Callback that receives whether a sign-in attempt succeeded.
 */
package com.veldenix.shared.sam

public interface AuthListener {
    public fun onSignInResult(signInResult: Boolean)

}
