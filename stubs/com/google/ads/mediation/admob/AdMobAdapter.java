// Stand-in for the AdMob mediation adapter class: requests name it to address their AdMob extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
