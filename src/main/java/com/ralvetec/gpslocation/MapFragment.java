/*
 * Shows a map screen that reports the camera centre in several coordinate formats, along with a
 * reverse-geocoded address, a scale distance, location accuracy, a compass heading and a local/GMT
 * clock that ticks every second. onCreateView wires the views and listeners and asks for the map
 * asynchronously. onMapReady stores the map, and on each camera idle the centre becomes
 * targetLocation, which then drives the address lookup, the coordinate texts and the scale.
 * onResume starts the compass, the clock loop and the network and GPS updates, and onPause stops
 * all three. Location callbacks share currentLocation, centre the map once and refresh the
 * accuracy text. Many actions call getMap and return while mMap is still null, so they only take
 * effect on a later call after onMapReady.
 */
package com.ralvetec.gpslocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveCanceledListener;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ralvetec.gpslocation.utilities.Compass;
import com.ralvetec.gpslocation.utilities.CoordinateConverter;
import com.ralvetec.gpslocation.utilities.GridView;
import com.ralvetec.gpslocation.utilities.UnitConverter;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MapFragment extends Fragment
		implements OnMapReadyCallback, OnCameraMoveStartedListener,
		OnCameraMoveListener,
		OnCameraMoveCanceledListener,
		OnCameraIdleListener {

	/**
	 * Request code for the location permission prompt opened in requestLocationUpdates.
	 */
	private final int LOCATION_PERMISSION_REQUEST_CODE = 777;

	private ImageButton btnArrow;
	private RelativeLayout layAddress;
	private TextView lblAddress;
	private TextView txtDistance;

	private TextView localTimeTextView;
	private TextView gmtTimeTextView;
	private TextView dateTextView;

	private TextView azimuthTextView;
	private TextView txtCoord1;
	private TextView txtCoord2;
	private TextView txtCoord3;
	private TextView txtCoord4;
	private TextView txtCoord5;
	private TextView txtCoord6;
	private TextView txtCoord7;

	private View dot1;
	private View dot2;

	private TextView txtGPSAccuracy;

	private Handler handler;

	private GoogleMap mMap;

	private Compass compass;

	private ImageView btnMetric, btnImperial;

	/**
	 * Camera centre captured at the last onCameraIdle. It feeds every coordinate text and the
	 * address lookup, and it stays null until the first idle, so updateLocation does nothing
	 * before then.
	 */
	private LatLng targetLocation;

	/**
	 * Latest fix from either listener, or seeded from the last known GPS fix or the map's own
	 * location. Centring, SMS and the unit toggles all read it.
	 */
	private Location currentLocation;

	/**
	 * The local time uses the device's default zone, while the GMT formatter is pinned to UTC so
	 * both texts show the same instant.
	 */
	private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
	private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
	/**
	 * Puts the day abbreviation directly against the date; updateTimes upper-cases the result.
	 */
	private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEEdd.MM.yyyy");

	private LocationManager locationManager;

	/**
	 * Set to false when the permission prompt is refused, so the next requestLocationUpdates call
	 * skips once instead of prompting again. That call resets it to true, so a later resume asks
	 * again.
	 */
	private boolean locationPermissionAllowed = true;
	/**
	 * Makes only the first fix after creation move the camera to the user. Later fixes leave the
	 * camera wherever the user put it.
	 */
	private boolean isMapCentered = false;
	private GridView gridView;

	private Geocoder geocoder;

	/**
	 * Menu index of the current map type. setMapType writes it and changeMapType highlights that
	 * item, so it must follow the item order of the map menu.
	 */
	private int popUpPos = 0;
	/**
	 * While true, the next getAddress call is skipped once and the flag is cleared.
	 */
	private boolean fromPlace = false;

	/**
	 * Written by GetCountryCode on a worker thread and read on the main thread, hence volatile.
	 * Null or empty means not yet known, which makes update start another lookup.
	 */
	private volatile String countryCode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_fragment, container, false);
		try {
			// Failure here is only printed, so the view is still returned and the map may still
			// load later.
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViews(v);
		initListeners(v);
		// With the grid preference off, the grid view draws only the target mark.
		gridView.setShowOnlyTarget(!AppManager.getInstance().showGrid);
		compass = new Compass(getActivity());
		compass.setArrowImageView(v.findViewById(R.id.compassImageView));
		compass.setAzimuthTextView(azimuthTextView);
		geocoder = new Geocoder(getActivity(), Locale.getDefault());

		// The map fragment comes from the layout, so it is found through the child manager.
		// onMapReady arrives later on the main thread.
		final SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(this);

		if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
			v.findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
		}

		// Adds the removal screen over content_frame on the back stack. Its callback hides this
		// button once either removal flag holds.
		v.findViewById(R.id.btnRemoveAds).setOnClickListener(v1 -> Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, RemoveAdsFragment.getInstance(() -> {
			if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() ||
					AppManager.getInstance().isAdsRemoved) {
				v1.setVisibility(View.GONE);
			}
		})).addToBackStack("")
				.commit());

		if (!(AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved)) {
			// The countdown equals the interval, so only onFinish matters: it runs once, ten
			// seconds after creation. The ad needs an attached activity and a countryCode that
			// matches the fixed code ignoring case. If the background lookup hasn't finished by
			// then, no ad is shown.
			new CountDownTimer(10000, 10000) {
				public void onTick(long millisUntilFinished) {
					// not used
				}

				public void onFinish() {
					if (getActivity() != null && countryCode != null && !countryCode.isEmpty() && countryCode.equalsIgnoreCase("am"))
						AdVActivity.showAd(getActivity());
				}
			}.start();
		}

		return v;
	}

	/**
	 * Must run before initListeners and the compass setup, which use these fields.
	 */
	private void findViews(View v) {
		localTimeTextView = v.findViewById(R.id.localTimeTextView);
		gmtTimeTextView = v.findViewById(R.id.gmtTimeTextView);
		dateTextView = v.findViewById(R.id.dateTextView);

		azimuthTextView = v.findViewById(R.id.azimuthTextView);

		txtCoord1 = v.findViewById(R.id.txtCoord1);
		txtCoord2 = v.findViewById(R.id.txtCoord2);
		txtCoord3 = v.findViewById(R.id.txtCoord3);
		txtCoord4 = v.findViewById(R.id.txtCoord4);
		txtCoord5 = v.findViewById(R.id.txtCoord5);
		txtCoord6 = v.findViewById(R.id.txtCoord6);
		txtCoord7 = v.findViewById(R.id.txtCoord7);

		dot1 = v.findViewById(R.id.dot1);
		dot2 = v.findViewById(R.id.dot2);

		// Marks the first dot as selected to match the pager's starting page 0.
		dot1.setSelected(true);

		txtDistance = v.findViewById(R.id.txtDistance);

		gridView = v.findViewById(R.id.gridView);

		btnMetric = v.findViewById(R.id.btnMetric);
		btnImperial = v.findViewById(R.id.btnImperial);

		layAddress = v.findViewById(R.id.layAddress);
		lblAddress = v.findViewById(R.id.lblAddress);

		btnArrow = v.findViewById(R.id.btnArrow);

		txtGPSAccuracy = v.findViewById(R.id.txtGPSAccuracy);

		// The unit buttons reflect the stored preference, so the texts and the buttons agree from
		// the start.
		btnMetric.setSelected(AppManager.getInstance().isMetric);
		btnImperial.setSelected(!AppManager.getInstance().isMetric);
	}

	private void initListeners(View v) {
		WizardPagerAdapter adapter = new WizardPagerAdapter();
		ViewPager pager = v.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// A limit of 2 keeps both pages alive; the adapter hands back views that already exist in
		// the layout rather than creating them.
		pager.setOffscreenPageLimit(2);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// not used
			}

			@Override
			public void onPageSelected(int position) {
				dot1.setSelected(position == 0);
				dot2.setSelected(position == 1);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// not used
			}
		});

		// Runs once after the first layout, when widths are known. The listener is removed first
		// so the shift below is applied only once.
		btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					//noinspection deprecation
					btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				// setX writes translationX, so this leaves translationX at minus (panel width
				// minus arrow width minus 10), the same value the collapse animation uses. For
				// example, a 600 px panel with a 60 px arrow ends 530 px left, with only the arrow
				// strip showing.
				layAddress.setX(layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10);
			}
		});

		btnArrow.setOnClickListener(view -> {
			showAd();
			// The state is toggled before the check, so the branch reads the new state.
			btnArrow.setSelected(!btnArrow.isSelected());
			if (btnArrow.isSelected()) {
				// Selected means the panel is open. Both moves go to fixed offsets from the laid-out
				// position, so a tap during the slide still ends at the open or collapsed position.
				layAddress.animate()
						.translationX(0)
						.setDuration(500);
			} else {
				// Uses the same collapsed offset that the first layout applied.
				layAddress.animate()
						.translationX(-layAddress.getWidth() + btnArrow.getWidth() + 10)
						.setDuration(500);
			}

		});

		// Sets the shared unit flag, then redraws the scale and accuracy texts. update returns
		// early without a fix, so the accuracy text changes only once a location exists.
		btnMetric.setOnClickListener(view -> {
			showAd();
			AppManager.getInstance().isMetric = true;
			btnMetric.setSelected(true);
			btnImperial.setSelected(false);
			calcDistance();
			update(currentLocation);
		});

		btnImperial.setOnClickListener(view -> {
			showAd();
			AppManager.getInstance().isMetric = false;
			btnMetric.setSelected(false);
			btnImperial.setSelected(true);
			calcDistance();
			update(currentLocation);
		});

		// Falls back to the map's own location when no fix is stored. With no map it requests one
		// and stops. A null location throws on use and ends in the outer catch, so nothing is
		// sent.
		v.findViewById(R.id.smsButton).setOnClickListener(view -> {
			try {
				if (currentLocation == null)
					if (mMap == null) {
						getMap();
						return;
					} else
						currentLocation = mMap.getMyLocation();

				// Locale.US with %f gives six decimals and a dot, e.g. 40.7128 becomes
				// "40.712800".
				String lt = String.format(Locale.US, "%f", currentLocation.getLatitude()).replace(",", ".");
				String lg = String.format(Locale.US, "%f", currentLocation.getLongitude()).replace(",", ".");
				String message = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lt, lg);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// This MIME type targets SMS apps and sms_body prefills the message. If no app
				// accepts the intent, a toast is shown.
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("sms_body", message);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		v.findViewById(R.id.shareButton).setOnClickListener(view -> {
			// The shared text is the address, the seven labelled coordinate lines and a link to
			// the map centre.
			String shareText = prepareText();

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(Intent.createChooser(sendIntent, "Share Location"));
		});

		v.findViewById(R.id.gridButton).setOnClickListener(view -> {
			showAd();
			// Flips the stored preference and the view mode together so they stay in step with the
			// setup in onCreateView.
			AppManager.getInstance().showGrid = !AppManager.getInstance().showGrid;
			gridView.toggleShowOnlyTarget();
		});

		v.findViewById(R.id.mapModeButton).setOnClickListener(view -> {
			showAd();
			changeMapType(view);
		});

		v.findViewById(R.id.myLocationButton).setOnClickListener(view -> {
			((MainActivity) getActivity()).checkSettingsForLocationServices();
			showAd();
			centerMap();
		});

		v.findViewById(R.id.btnZoomIn).setOnClickListener(view -> {
			try {
				// The ad is shown only after a zoom attempt; a missing map returns before reaching
				// it.
				if (mMap == null) {
					getMap();
					return;
				} else
					mMap.animateCamera(CameraUpdateFactory.zoomIn());
			} catch (Exception e) {
				e.printStackTrace();
			}
			showAd();
		});

		v.findViewById(R.id.btnZoomOut).setOnClickListener(view -> {
			try {
				if (mMap == null) {
					getMap();
					return;
				} else
					mMap.animateCamera(CameraUpdateFactory.zoomOut());
			} catch (Exception e) {
				e.printStackTrace();
			}
			showAd();
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		compass.start();
		startTimer();
		// Fetched on every resume before requestLocationUpdates, which uses it.
		// cancelLocationUpdates in onPause also relies on it.
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		requestLocationUpdates();
	}

	/**
	 * Label and value lines follow the order of txtCoord1 to txtCoord7. The link points at the map
	 * centre, not the device. Exceptions are swallowed, so a partial text can be returned.
	 */
	private String prepareText() {
		String text = lblAddress.getText() + "\n\n";
		try {
			text += "Dec Degs\n";
			text += txtCoord1.getText() + "\n";
			text += "Dec Degs Micro\n";
			text += txtCoord2.getText() + "\n";
			text += "Dec Mins\n";
			text += txtCoord3.getText() + "\n";
			text += "Deg Min Secs\n";
			text += txtCoord4.getText() + "\n";
			text += "Dec Mins Secs\n";
			text += txtCoord5.getText() + "\n";
			text += "UTM\n";
			text += txtCoord6.getText() + "\n";
			text += "MGRS,USNG\n";
			text += txtCoord7.getText() + "\n\n";

			if (mMap != null) {
				LatLng mapCenter = mMap.getCameraPosition().target;
				String lt = String.format(Locale.US, "%f", mapCenter.latitude).replace(",", ".");
				String lg = String.format(Locale.US, "%f", mapCenter.longitude).replace(",", ".");

				text += String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lt, lg);
			}
		} catch (Exception ignored) {
		}
		return text;
	}

	@Override
	public void onPause() {
		// Stops the clock, the compass and the location updates before calling super, undoing what
		// onResume started.
		stopTimer();
		compass.stop();
		cancelLocationUpdates();

		super.onPause();
	}

	/**
	 * Builds a short summary from the raw map-centre doubles and appends the address unless the
	 * label shows the not-found text. It needs mMap to be non-null.
	 */
	private String shareInfo() {
		LatLng mapCenter = mMap.getCameraPosition().target;
		String address = "LAT: " + mapCenter.latitude + " LNG: " + mapCenter.longitude + "\n";
		boolean hasAddress = !lblAddress.getText().toString().contentEquals("Sorry no results found");

		if (hasAddress)
			address += lblAddress.getText();

		return address;
	}

	private void centerMap() {
		if (mMap == null) {
			getMap();
			return;
		}


		try {
			// Falls back to the map's location; if that is also null, the exception is printed and
			// the camera stays put.
			if (currentLocation == null)
				currentLocation = mMap.getMyLocation();

			LatLng loc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

			// Zoom level 16 is used for centring on the device.
			mMap.animateCamera(CameraUpdateFactory
					.newLatLngZoom(loc, 16));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void requestLocationUpdates() {
		// Skips exactly one request after a refusal so the resume that follows the closed prompt
		// does not ask again.
		if (!locationPermissionAllowed) {
			locationPermissionAllowed = true;
			return;
		}

		// Prompts only when neither fine nor coarse permission is held, and the prompt asks for
		// fine only. The answer arrives in onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
		) {

			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
		} else {

			try {
				// Each enabled provider is registered with minimums of 1 s and 1 m. Both listeners
				// write the same currentLocation, so the newest fix from either one wins.
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							1000, //  ms
							1, // meters
							networkLocationListener);
				}

				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							1000, //  ms
							1, // meters
							gpsLocationListener);
				}

				// Seeds the last GPS fix, which may be null, and replaces any earlier stored
				// location.
				currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When the map isn't ready yet, onMapReady enables the my-location layer itself if
			// permission is held.
			if (mMap == null) {
				getMap();
				return;
			}

			mMap.setMyLocationEnabled(true);
		}
	}

	private void cancelLocationUpdates() {
		// Uses the same permission test as the request, since removeUpdates needs a granted
		// location permission.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
		) {
			return;
		}

		locationManager.removeUpdates(gpsLocationListener);
		locationManager.removeUpdates(networkLocationListener);

	}

	private void startTimer() {
		// The handler is bound to the main looper, so the runnable can touch views. The first tick
		// runs at once, and each resume creates a fresh handler that stopTimer then clears.
		handler = new Handler(Looper.getMainLooper());
		handler.post(timerRunnable);
	}

	private void stopTimer() {
		handler.removeCallbacks(timerRunnable);
	}

	/**
	 * Reschedules itself one second after each run until stopTimer removes it.
	 */
	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			updateTimes();
			handler.postDelayed(this, 1000);
		}
	};

	private void updateTimes() {
		DateTime now = new DateTime();
		localTimeTextView.setText(String.format("LOCAL %s", now.toString(localFormat)));
		gmtTimeTextView.setText(String.format("GMT %s", now.toString(gmtFormat)));
		dateTextView.setText(now.toString(dateFormat).toUpperCase(Locale.US));
	}

	private void update(Location location) {
		if (location == null)
			return;

		// Starts a country lookup on each fix while the code is still empty, so several lookups
		// can overlap before the first one ends.
		if (TextUtils.isEmpty(countryCode)) {
			new GetCountryCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					location.getLatitude(),
					location.getLongitude()
			);
		}

		double accuracy = location.getAccuracy();

		// For example, an accuracy of 12.34 m shows "+/- 12.3METER"; in imperial mode the same
		// value is converted to feet first.
		if (AppManager.getInstance().isMetric)
			txtGPSAccuracy.setText(String.format(Locale.US, "+/- %.1fMETER", accuracy));
		else
			txtGPSAccuracy.setText(String.format(Locale.US, "+/- %.1fFEET", UnitConverter.meterToFeet(accuracy)));
	}

	/**
	 * Network fixes share currentLocation and the one-time centring with the GPS listener below.
	 */
	private final LocationListener networkLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			// The flag is set before centring, so an immediate second fix can't centre again.
			if (currentLocation != null && !isMapCentered) {
				isMapCentered = true;
				centerMap();
			}
			update(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	private final LocationListener gpsLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			if (currentLocation != null && !isMapCentered) {
				isMapCentered = true;
				centerMap();
			}
			update(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	/**
	 * Each text joins the latitude and longitude in one format, separated by spaces. UTM and MGRS
	 * take both values and return a single string.
	 */
	private void updateLocation() {
		if (targetLocation == null)
			return;

		double latitude = targetLocation.latitude;
		double longitude = targetLocation.longitude;

		txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(latitude), CoordinateConverter.decDegs(longitude)));
		txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(latitude, true), CoordinateConverter.decDegsMicro(longitude, false)));
		txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(latitude, true), CoordinateConverter.decMins(longitude, false)));
		txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(latitude, true), CoordinateConverter.degMinSecs(longitude, false)));
		txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(latitude, true), CoordinateConverter.decMinSecs(longitude, false)));
		txtCoord6.setText(CoordinateConverter.utmFromLatLon(latitude, longitude));
		txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(latitude, longitude));
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored first, because the camera listeners and setMapType below all use mMap.
		mMap = googleMap;

		mMap.setOnCameraIdleListener(this);
		mMap.setOnCameraMoveStartedListener(this);
		mMap.setOnCameraMoveListener(this);
		mMap.setOnCameraMoveCanceledListener(this);

		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setRotateGesturesEnabled(true);
		// The built-in my-location button is hidden because myLocationButton in this layout
		// centres the map instead.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Reapplies the map type remembered from earlier, which also restores the menu highlight
		// index.
		setMapType(AppManager.getInstance().mapTypeId);

		// The location layer needs fine or coarse permission; without either, the map stays usable
		// but without the blue dot.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		mMap.setMyLocationEnabled(true);
	}

	private void getMap() {
		// Guards against calls after detachment. Each call registers another callback, and
		// onMapReady can run again safely because it only reassigns and reapplies settings.
		if (getActivity() == null)
			return;

		final SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locationPermissionAllowed = true;
			((MainActivity) getActivity()).checkSettingsForLocationServices();
			requestLocationUpdates();
		} else {
			locationPermissionAllowed = false;
		}
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Only logs why the camera started moving; no state changes here.
		if (reason == OnCameraMoveStartedListener.REASON_GESTURE)
			Log.d("GpsLocation", "The user gestured on the map.");
		else if (reason == OnCameraMoveStartedListener.REASON_API_ANIMATION)
			Log.d("GpsLocation", "The user tapped something on the map.");
		else if (reason == OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
			Log.d("GpsLocation", "The app moved the camera.");
	}

	@Override
	public void onCameraMove() {
		Log.d("GpsLocation", "The camera is moving");
	}

	@Override
	public void onCameraMoveCanceled() {
		Log.d("GpsLocation", "Camera movement canceled.");
	}

	@Override
	public void onCameraIdle() {
		if (mMap == null) {
			getMap();
			return;
		}

		// Set before getAddress and updateLocation, which both read it.
		targetLocation = mMap.getCameraPosition().target;
		getAddress();
		updateLocation();
		calcDistance();
	}

	private void calcDistance() {
		if (mMap == null) {
			getMap();
			return;
		}

		// Measures the visible width along the centre latitude between the west and east edges,
		// then takes a fifth of it.
		VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
		double left = visibleRegion.latLngBounds.southwest.longitude;
		double right = visibleRegion.latLngBounds.northeast.longitude;

		Location leftL = new Location("left");
		leftL.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
		leftL.setLongitude(left);

		Location rightL = new Location("right");
		rightL.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
		rightL.setLongitude(right);

		float distance = leftL.distanceTo(rightL) / 5;

		// Imperial mode shows miles once the value reaches one mile and truncated feet below that.
		if (!AppManager.getInstance().isMetric) {
			double miles = UnitConverter.meterToMiles(distance);
			int m = (int) miles;

			if (m > 0)
				txtDistance.setText(String.format("%s miles", stringDistance(miles)));
			else
				txtDistance.setText(String.format("%d feet", (int) UnitConverter.meterToFeet(distance)));

		} else {
			// For example, a visible width of 5000 m gives 1000 m, which shows "1000 m". A width
			// of 6000 m gives 1200 m, which shows "1.2 km".
			if (distance <= 1000) {
				int m = (int) distance;
				txtDistance.setText(String.format("%d m", m));
			} else {
				double km = UnitConverter.meterToKm(distance);
				txtDistance.setText(String.format("%s km", stringDistance(km)));
			}
		}
	}

	/**
	 * Rounds up to at most two decimals with no grouping and uses the default locale's separator,
	 * e.g. 1.234 becomes "1.24".
	 */
	private String stringDistance(double distance) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setRoundingMode(RoundingMode.UP);
		numberFormat.setGroupingUsed(false);
		return numberFormat.format(distance);
	}

	private void changeMapType(View v) {
		if (mMap == null) {
			getMap();
			return;
		}

		// The theme wrapper styles the popup. popUpPos must be a valid index in map_menu or
		// getItem throws.
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
		PopupMenu popup;

		popup = new PopupMenu(wrapper, v);
		popup.inflate(R.menu.map_menu);

		//change selected item color
		SpannableString spanString = new SpannableString(popup.getMenu().getItem(popUpPos).getTitle());
		// Recolours only the current type's title. The menu is rebuilt on every open, so older
		// highlights don't linger.
		spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		popup.getMenu().getItem(popUpPos).setTitle(spanString);

		popup.setOnMenuItemClickListener(item -> {
			setMapType(item.getItemId());
			return true;
		});

		popup.show();
	}

	private void setMapType(int id) {
		// The id is stored even when no branch below matches; an unknown id leaves the map and
		// popUpPos unchanged.
		AppManager.getInstance().mapTypeId = id;
		if (id == R.id.standard) {
			try {
				// A failure to load the style is swallowed, leaving the previous look and index in
				// place.
				mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.standard_map));
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				popUpPos = 0;
			} catch (Exception ignored) {
			}
		} else if (id == R.id.satellite) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			popUpPos = 1;
		} else if (id == R.id.terrain) {
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			popUpPos = 2;
		} else if (id == R.id.hybrid) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			popUpPos = 3;
		} else {
			try {
				// Each styled entry loads its raw style and forces the normal type, since styles
				// are applied to that type here.
				if (id == R.id.aubergine) {
					mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.aubergine_map));
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					popUpPos = 4;
				} else if (id == R.id.night) {
					mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.night_map));
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					popUpPos = 5;
				} else if (id == R.id.dark) {
					mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark_map));
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					popUpPos = 6;
				} else if (id == R.id.retro) {
					mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.retro_map));
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					popUpPos = 7;
				} else if (id == R.id.silver) {
					mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.silver_map));
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					popUpPos = 8;
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void getAddress() {
		if (fromPlace) {
			fromPlace = false;
			return;
		}


		// Keeps one lookup in flight. Idles during a running lookup are dropped, so the label can
		// show an older centre until the next idle after it finishes.
		if (loadAddress) {
			loadAddress = false;
			new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					targetLocation.latitude,
					targetLocation.longitude
			);
		}
	}

	private boolean loadAddress = true;

	/**
	 * Returns the first address line unless it is empty or exactly "Unnamed Road". Otherwise it
	 * joins admin area, locality, country and postal code with ", ". An IOException leaves the
	 * not-found text.
	 */
	class GetAddressTask extends AsyncTask<Double, Void, String> {
		@Override
		protected String doInBackground(Double... params) {
			String result = "Sorry no results found";
			if (!isOnline())
				return "No Internet Connection";
			try {
				List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);

				Address address;
				if (addresses == null || addresses.size() == 0) {
					return "Sorry no results found";
				} else {
					address = addresses.get(0);
				}

				String addressFragments = "";

				String addressLine = address.getAddressLine(0);
				String adminArea = address.getAdminArea();
				String locality = address.getLocality();
				String countryName = address.getCountryName();
				String postalCode = address.getPostalCode();

				if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")) {
					return addressLine;
				}

				if (adminArea != null && adminArea.length() > 0) {
					addressFragments += adminArea + ", ";
				}

				if (locality != null && locality.length() > 0) {
					addressFragments += locality + ", ";
				}

				if (countryName != null && countryName.length() > 0) {
					addressFragments += countryName + ", ";
				}

				if (postalCode != null && postalCode.length() > 0) {
					addressFragments += postalCode + ", ";
				}

				if (addressFragments.length() > 0) {
					// Drops the final ", ", e.g. "Ohio, Columbus, " becomes "Ohio, Columbus".
					addressFragments = addressFragments.substring(0, addressFragments.length() - 2);
					result = addressFragments;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Removes the placeholder road name, longest form first, so "Unnamed Road,
			// Springfield" becomes "Springfield".
			result = result.replace("Unnamed Road, ", "")
					.replace("Unnamed Road,", "")
					.replace("Unnamed Road", "");

			// Runs on the main thread and reopens the gate for the next camera idle.
			loadAddress = true;

			if (lblAddress != null)
				lblAddress.setText(result);
		}
	}

	public boolean isOnline() {
		// Reports offline when detached, which makes both lookup tasks return the offline text.
		if (getContext() == null)
			return false;

		ConnectivityManager connectivityManager
				= (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	class GetCountryCode extends AsyncTask<Double, Void, String> {
		@Override
		protected String doInBackground(Double... params) {
			String result = "Sorry no results found";
			if (!isOnline())
				return "No Internet Connection";
			try {
				List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);

				Address address;
				if (addresses == null || addresses.size() == 0) {
					return "Sorry no results found";
				} else {
					address = addresses.get(0);
					// Written straight into the field from the worker thread; the returned string
					// is never shown.
					countryCode = address.getCountryCode();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	private void showAd() {
		((MainActivity) getActivity()).showInterstitial();
	}

	/**
	 * Serves the two pages already declared in the layout instead of creating views. destroyItem
	 * does nothing, so the pages stay attached.
	 */
	class WizardPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int id = 0;
			switch (position) {
				case 0:
					id = R.id.page1;
					break;
				case 1:
					id = R.id.page2;
					break;
			}
			// Needs the fragment view to exist; any position other than 0 or 1 looks up id 0.
			return Objects.requireNonNull(getView()).findViewById(id);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
