// Stand-in for the Unity Ads mediation adapter of Google Mobile Ads, which no registry serves as a
// jar; only its class is used, as the key of the Unity network extras in an AdRequest.
package com.google.ads.mediation.unity;

public final class UnityMediationAdapter {
}
