// Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry serves.
package com.google.android.ump;

/** Error of a consent form or a consent info update. */
public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
