// Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry serves.
package com.google.android.ump;

import android.app.Activity;

/** Consent status of this device, as the UMP SDK keeps it. */
public interface ConsentInformation {

    /** Values of getConsentStatus(), as in the SDK. */
    final class ConsentStatus {
        /**
         * This stub lacks the SDK's REQUIRED and OBTAINED statuses.
         */
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;

        private ConsentStatus() {
        }
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    int getConsentStatus();

    /** True once consent is obtained or not required, as the SDK answers. */
    boolean canRequestAds();
}
