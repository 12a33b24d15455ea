/*
 * Shows a full-screen ad layout, started through showAd from any activity; its close button only
 * finishes this activity, returning to whatever was beneath it.
 */
package com.ralvetec.gpslocation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** A full-screen ad with a close button. */
public class AdVActivity extends Activity {

	public static void showAd(Activity activity) {
		activity.startActivity(new Intent(activity, AdVActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adv_activity);
		findViewById(R.id.btnCloseAd).setOnClickListener(v -> finish());
	}
}
