// Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry serves.
package com.google.android.ump;

/** Parameters of a consent info update; the stand-in takes no debug geography or test devices. */
public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
