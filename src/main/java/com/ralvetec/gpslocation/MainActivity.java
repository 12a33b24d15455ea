/*
 * Hosts the map screen. On first creation it puts a MapFragment into the content frame, and it
 * offers two helpers to its fragments: a dialog that sends the user to the location settings when
 * location is off, and an interstitial that is skipped while ads are removed by purchase or by an
 * active video reward.
 */
package com.ralvetec.gpslocation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.standin.ads.AdNetwork;

public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// Skipped on recreation, when the fragment manager restores the existing fragment, so no
		// second map is stacked.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new MapFragment()).commit();
		}
	}

	/** Asks to turn location on when neither the GPS nor the network provider is enabled. */
	public void checkSettingsForLocationServices() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return;
		new AlertDialog.Builder(this)
				.setMessage(R.string.location_off)
				.setPositiveButton(R.string.location_settings, (dialog, which) ->
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public void showInterstitial() {
		if (AppManager.getInstance().isAdsRemoved || AppManager.getInstance().isAdsRemovedWithRewardedVideo())
			return;
		AdNetwork.showInterstitial();
	}
}
