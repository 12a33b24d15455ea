/*
 * Holds app-wide settings in one lazily created instance that screens read and change directly. A
 * rewarded video counts for 24 hours: one watched at time t hides ads until just before t +
 * 86,400,000 ms.
 */
package com.ralvetec.gpslocation;

/** The app's settings, kept for as long as the process lives. */
public class AppManager {
	private static final long REWARD_DURATION = 24 * 60 * 60 * 1000L;

	private static AppManager instance;

	public boolean isMetric = true;
	public boolean showGrid = true;
	public boolean isAdsRemoved = false;
	public int mapTypeId = R.id.standard;

	private long rewardedVideoTime = 0;

	public static synchronized AppManager getInstance() {
		if (instance == null)
			instance = new AppManager();
		return instance;
	}

	public void setRewardedVideoWatched() {
		rewardedVideoTime = System.currentTimeMillis();
	}

	public boolean isAdsRemovedWithRewardedVideo() {
		return rewardedVideoTime > 0 && System.currentTimeMillis() - rewardedVideoTime < REWARD_DURATION;
	}
}
