// Stand-in for Google Mobile Ads' AdMob mediation adapter, which no registry serves as a jar; only
// its class is used, as the key of the AdMob network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
