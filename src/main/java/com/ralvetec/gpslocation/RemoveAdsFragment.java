/*
 * Offers two ways to hide ads, each ending in adsRemoved, which notifies the optional callback and
 * pops this fragment off its parent's back stack. A successful purchase sets the permanent flag in
 * AppManager, and a completed rewarded video starts the 24-hour reward. A failed purchase or an
 * unavailable video leaves the fragment open and shows a toast.
 */
package com.ralvetec.gpslocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.standin.ads.AdNetwork;
import com.standin.billing.Billing;

/** Removes the ads by a purchase, or for a day by a rewarded video. */
public class RemoveAdsFragment extends Fragment {
	private static final String REMOVE_ADS_PRODUCT = "remove_ads";

	public interface Callback {
		void onAdsRemoved();
	}

	private Callback callback;

	/**
	 * The callback lives only in a field, so a fragment the system recreates through the
	 * no-argument constructor has none, which is why adsRemoved checks it for null.
	 */
	public static RemoveAdsFragment getInstance(Callback callback) {
		RemoveAdsFragment fragment = new RemoveAdsFragment();
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.remove_ads_fragment, container, false);
		v.findViewById(R.id.btnBuy).setOnClickListener(view -> {
			if (Billing.purchase(REMOVE_ADS_PRODUCT)) {
				AppManager.getInstance().isAdsRemoved = true;
				adsRemoved();
			} else {
				Toast.makeText(getActivity(), R.string.purchase_failed, Toast.LENGTH_SHORT).show();
			}
		});
		v.findViewById(R.id.btnWatchVideo).setOnClickListener(view -> {
			if (!AdNetwork.showRewardedVideo(() -> {
				AppManager.getInstance().setRewardedVideoWatched();
				adsRemoved();
			})) {
				Toast.makeText(getActivity(), R.string.no_video, Toast.LENGTH_SHORT).show();
			}
		});
		v.findViewById(R.id.btnClose).setOnClickListener(view -> getParentFragmentManager().popBackStack());
		return v;
	}

	private void adsRemoved() {
		if (callback != null)
			callback.onAdsRemoved();
		getParentFragmentManager().popBackStack();
	}
}
