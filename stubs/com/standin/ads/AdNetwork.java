// Stand-in for an ad network: there is none here, so no ad is ever shown.
package com.standin.ads;

import android.util.Log;

public final class AdNetwork {
    private static boolean rewardedVideoAvailable;

    /** Logs the request and shows nothing. */
    public static void showInterstitial() {
        Log.i("AdNetwork", "Interstitial requested; no ad network here");
    }

    /** There is no video unless a test's own call makes one available. */
    public static void setRewardedVideoAvailable(boolean available) {
        rewardedVideoAvailable = available;
    }

    /** Plays a video when one is available and reports the reward; false when there is none. */
    public static boolean showRewardedVideo(Runnable onRewarded) {
        if (!rewardedVideoAvailable)
            return false;
        rewardedVideoAvailable = false;
        onRewarded.run();
        return true;
    }
}
