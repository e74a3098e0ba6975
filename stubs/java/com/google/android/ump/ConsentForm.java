// Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry serves.
package com.google.android.ump;

/** The consent form; only its dismissal listener is used. */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
