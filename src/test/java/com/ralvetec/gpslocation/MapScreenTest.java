/*
 * Drives MainActivity under Robolectric through the map screen's features. Each test resets shared
 * state, may grant fine location, and builds and resumes the activity. It then clicks views and
 * feeds fixes, sensor events, geocoder answers or permission results, idling the paused main
 * looper before it reads texts, intents, toasts, logs or pixels.
 */
package com.ralvetec.gpslocation;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.ralvetec.gpslocation.utilities.CoordinateConverter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.standin.ads.AdNetwork;
import com.standin.billing.Billing;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

/** The map screen's jobs, each started from MainActivity as the app does. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	private static final double LAT = 40.1772, LON = 44.50349;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private LocationManager locationManager;

	/**
	 * AppManager's singleton would carry one test's settings into the next, so its static field is
	 * cleared to restore the defaults. The inline executor finishes AsyncTask work inside the call
	 * that starts it. GPS is switched on, so no location-off dialog appears unless a test turns it
	 * off.
	 */
	@Before
	public void reset() throws Exception {
		java.lang.reflect.Field instance = AppManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Billing.setPaid(false);
		AdNetwork.setRewardedVideoAvailable(false);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
	}

	/**
	 * Granting before setup() means the permission is already held when the activity first
	 * resumes; with false the test starts without it.
	 */
	private void start(boolean permitted) {
		if (permitted)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(0);
	}

	/**
	 * Advances the paused looper's clock by the given seconds and runs every task due by then; 0
	 * runs only what is already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	/**
	 * The 5 m accuracy is what the accuracy label shows: "+/- 5.0METER", or 5 / 0.3048 ≈ 16.4 feet
	 * in imperial units.
	 */
	private void fix(double lat, double lon) {
		Location location = new Location(GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		shadowOf(locationManager).simulateLocation(location);
		idle(0);
	}

	/**
	 * Reads MapFragment's private field named geocoder by reflection, so renaming that field
	 * breaks these tests. The fragment read is the one in content_frame of the current activity.
	 */
	private ShadowGeocoder geocoder() throws Exception {
		java.lang.reflect.Field field = MapFragment.class.getDeclaredField("geocoder");
		field.setAccessible(true);
		return shadowOf((Geocoder) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
	}

	/**
	 * A null line sets no address line at all, so only the locality and country code are present.
	 */
	private static Address address(String line, String locality, String countryCode) {
		Address address = new Address(Locale.US);
		if (line != null)
			address.setAddressLine(0, line);
		address.setLocality(locality);
		address.setCountryCode(countryCode);
		return address;
	}

	@Test
	public void startShowsMapScreenWithReadyMap() {
		start(false);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);
		// With no permission and no fix the centre is 0,0, and decDegs gives 0.00000 for each,
		// joined by three spaces.
		assertEquals("0.00000   0.00000", text(R.id.txtCoord1));
	}

	@Test
	public void clockTicksWhileResumed() {
		start(false);
		assertTrue(text(R.id.localTimeTextView).matches("LOCAL \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(R.id.gmtTimeTextView).matches("GMT \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(R.id.dateTextView).matches("[A-Z]{3}\\d\\d\\.\\d\\d\\.\\d{4}"));
		((TextView) activity.findViewById(R.id.localTimeTextView)).setText("");
		idle(1);
		assertNotEquals("", text(R.id.localTimeTextView));
	}

	@Test
	public void compassTurnsArrowToNorth() {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		start(false);
		// Gravity (0, 0, 9.81) and field (-22, 0, -40) give rotation rows (0, 1, 0), (-1, 0, 0)
		// and (0, 0, 1). The azimuth is therefore atan2(1, 0) = 90°, and the arrow turns by -90°.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-22, 0, -40}).build());
		assertEquals("90°", text(R.id.azimuthTextView));
		assertEquals(-90f, activity.findViewById(R.id.compassImageView).getRotation(), 0.01);
		controller.pause();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void firstFixCentresMapAndShowsAllFormats() {
		start(true);
		fix(LAT, LON);
		assertEquals("+/- 5.0METER", text(R.id.txtGPSAccuracy));
		assertEquals("40.17720   44.50349", text(R.id.txtCoord1));
		assertEquals("N 40.177200°   E 44.503490°", text(R.id.txtCoord2));
		// Traced through CoordinateConverter: 40.1772° is 24,106,320 ten-thousandths of a minute,
		// giving 40° 10.6320'. It is also 144,637.92 s, which rounds to 144,638 and gives 40° 10'
		// 38". Its 14,463,792 hundredths of a second leave 63,792, giving 10' 37.92".
		assertEquals("N 40° 10.6320'   E 44° 30.2094'", text(R.id.txtCoord3));
		assertEquals("N 40° 10' 38\"  E 44° 30' 13\"", text(R.id.txtCoord4));
		assertEquals("N 40° 10' 37.92\"   E 44° 30' 12.56\"", text(R.id.txtCoord5));
		assertEquals("38 N 457727.72 4447543.14", text(R.id.txtCoord6));
		assertEquals("38TMK5772747543", text(R.id.txtCoord7));
		assertEquals("116 m", text(R.id.txtDistance));
		// A later fix leaves the shown coordinates at the first one.
		fix(0, 0);
		assertEquals("40.17720   44.50349", text(R.id.txtCoord1));
	}

	@Test
	public void pagerDotsFollowPage() {
		start(false);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		assertTrue(activity.findViewById(R.id.dot2).isSelected());
		assertFalse(activity.findViewById(R.id.dot1).isSelected());
	}

	/**
	 * Result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. A grant is recorded in the
	 * shadow application first, so later permission checks agree with the delivered result. The
	 * request is returned so tests can compare identities.
	 */
	private ShadowActivity.PermissionsRequest answer(int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
		if (result == 0)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
		idle(0);
		return request;
	}

	@Test
	public void permissionGrantedListensWithoutDialogWhenProviderOn() {
		start(false);
		answer(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void permissionGrantedAsksToTurnLocationOnWhenProvidersOff() {
		shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, false);
		start(false);
		answer(0);
		// Button -1 is DialogInterface.BUTTON_POSITIVE, whose listener in
		// checkSettingsForLocationServices opens the location source settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void deniedPermissionSkipsNextRequestOnce() {
		start(false);
		ShadowActivity.PermissionsRequest request = answer(-1);
		// After a denial, the next resume issues no new request, since the last request is still
		// the same object; the resume after that asks again.
		controller.pause().resume();
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		controller.pause().resume();
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void scaleSwitchesUnits() {
		start(true);
		fix(LAT, LON);
		for (int i = 0; i < 4; i++)
			click(R.id.btnZoomOut);
		// Four zoom-outs from the fixed position. In imperial units, metres are divided by
		// 1609.344 for miles and by 0.3048 for feet, so the 5 m accuracy becomes 5 / 0.3048 ≈
		// 16.40 feet.
		assertEquals("1.88 km", text(R.id.txtDistance));
		click(R.id.btnImperial);
		assertTrue(activity.findViewById(R.id.btnImperial).isSelected());
		assertFalse(activity.findViewById(R.id.btnMetric).isSelected());
		assertEquals("1.17 miles", text(R.id.txtDistance));
		assertEquals("+/- 16.4FEET", text(R.id.txtGPSAccuracy));
		click(R.id.btnZoomIn);
		assertEquals("3069 feet", text(R.id.txtDistance));
	}

	@Test
	public void addressFallbacks() throws Exception {
		start(false);
		// No geocoder answer has been set yet, so the lookup finds nothing.
		assertEquals("Sorry no results found", text(R.id.lblAddress));
		geocoder().setFromLocation(Collections.singletonList(address("Unnamed Road", "Yerevan", "am")));
		// Each zoom click is used here to trigger a fresh address lookup. An "Unnamed Road" line
		// falls back to the locality.
		click(R.id.btnZoomIn);
		assertEquals("Yerevan", text(R.id.lblAddress));
		geocoder().setFromLocation(Collections.singletonList(address("1 Main St", "Yerevan", "am")));
		click(R.id.btnZoomIn);
		assertEquals("1 Main St", text(R.id.lblAddress));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.btnZoomIn);
		assertEquals("No Internet Connection", text(R.id.lblAddress));
	}

	/** A geocoder with no backend answers null. */
	@Implements(Geocoder.class)
	public static class NullGeocoder {
		@Implementation
		protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return null;
		}
	}

	@Test
	@Config(shadows = NullGeocoder.class)
	public void nullGeocoderAnswerKeepsLookupsGoing() {
		start(true);
		fix(LAT, LON);
		click(R.id.btnZoomIn);
		// A null answer shows the same no-results text as an empty one, and ten seconds later no
		// activity, such as the country ad, has started.
		assertEquals("Sorry no results found", text(R.id.lblAddress));
		idle(10);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void arrowSlidesAddressPanel() {
		start(false);
		View panel = activity.findViewById(R.id.layAddress);
		float closed = panel.getX();
		// The slide is animated, so a second passes before the position is read. Opened, the panel
		// has moved right by its width minus the arrow's width minus 10 px.
		click(R.id.btnArrow);
		idle(1);
		assertEquals(closed + panel.getWidth() - activity.findViewById(R.id.btnArrow).getWidth() - 10, panel.getX(), 0.5);
		click(R.id.btnArrow);
		idle(1);
		assertEquals(closed, panel.getX(), 0.5);
	}

	@Test
	public void shareSendsAddressFormatsAndLink() {
		start(true);
		fix(LAT, LON);
		click(R.id.shareButton);
		// The share button starts a chooser that wraps the intent carrying the text. The link uses
		// six decimals, while the Dec Degs line uses five.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Dec Degs\n40.17720   44.50349\n"));
		assertTrue(text.endsWith("MGRS,USNG\n38TMK5772747543\n\nhttp://www.google.com/maps/place/40.177200,44.503490"));
	}

	@Test
	public void smsSendsLinkOrToastsWithoutApp() {
		start(true);
		fix(LAT, LON);
		click(R.id.smsButton);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("http://www.google.com/maps/place/40.177200,44.503490", sms.getStringExtra("sms_body"));
		// From here on, startActivity throws ActivityNotFoundException when no app matches, and
		// the SMS button answers that with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.smsButton);
		assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridSwitchesOffAndTargetStays() {
		start(false);
		View grid = activity.findViewById(R.id.gridView);
		// Native graphics makes draw() paint real pixels. x is the centre plus a quarter of the
		// shorter side, where GridView draws a vertical line. y + 20 lies off the target, whose
		// cross reaches only 0.4 of a step from the centre, so after the switch only the centre
		// pixel stays painted.
		int x = grid.getWidth() / 2 + Math.min(grid.getWidth(), grid.getHeight()) / 4, y = grid.getHeight() / 2;
		assertNotEquals(0, pixel(grid, x, y + 20));
		click(R.id.gridButton);
		assertFalse(AppManager.getInstance().showGrid);
		assertEquals(0, pixel(grid, x, y + 20));
		assertNotEquals(0, pixel(grid, grid.getWidth() / 2, y));
	}

	/**
	 * Renders the whole view into a new ARGB bitmap; 0 means a fully transparent pixel.
	 */
	private static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	@Test
	public void mapTypeMenuHighlightsAndRemembersChoice() {
		AppManager.getInstance().mapTypeId = R.id.satellite;
		start(false);
		click(R.id.mapModeButton);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Nine items. The item matching the stored type, satellite at index 1, has a styled
		// (Spanned) title, while item 0 has a plain one.
		assertEquals(9, popup.getMenu().size());
		assertTrue(popup.getMenu().getItem(1).getTitle() instanceof android.text.Spanned);
		assertFalse(popup.getMenu().getItem(0).getTitle() instanceof android.text.Spanned);
		// Calling the listener directly picks item 5, which stores R.id.night and is the item
		// styled when the menu opens again.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(5));
		assertEquals(R.id.night, AppManager.getInstance().mapTypeId);
		click(R.id.mapModeButton);
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(5).getTitle() instanceof android.text.Spanned);
	}

	@Test
	public void myLocationCentresOnLastKnownLocation() {
		Location last = new Location(GPS_PROVIDER);
		last.setLatitude(LAT);
		last.setLongitude(LON);
		// Set before start. In the stub map, getMyLocation returns this GPS last known location
		// while the my-location layer is on.
		shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, last);
		start(true);
		click(R.id.myLocationButton);
		assertEquals("40.17720   44.50349", text(R.id.txtCoord1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void zoomChangesScaleAndLogsCameraEvents() {
		start(false);
		String before = text(R.id.txtDistance);
		click(R.id.btnZoomIn);
		// One zoom-in from the start position gives this scale, and zooming back out restores the
		// first text. The stub map runs its camera listeners inside animateCamera, so whatever
		// they log already exists after the click.
		assertEquals("626.18 km", text(R.id.txtDistance));
		click(R.id.btnZoomOut);
		assertEquals(before, text(R.id.txtDistance));
		assertTrue(ShadowLog.getLogsForTag("GpsLocation").stream().anyMatch(l -> l.msg.equals("The app moved the camera.")));
		assertTrue(ShadowLog.getLogsForTag("GpsLocation").stream().anyMatch(l -> l.msg.equals("The camera is moving")));
	}

	@Test
	public void removeAdsStaysUnpaidUntilPurchaseOrVideo() {
		start(false);
		click(R.id.btnRemoveAds);
		// Billing stays unpaid from reset, so the purchase fails with a toast and the remove-ads
		// button stays visible.
		click(R.id.btnBuy);
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRemoveAds).getVisibility());
		AdNetwork.setRewardedVideoAvailable(true);
		click(R.id.btnWatchVideo);
		// The watched video pops the fragment, so its button is gone from the activity.
		assertNull(activity.findViewById(R.id.btnWatchVideo));
		assertEquals(View.GONE, activity.findViewById(R.id.btnRemoveAds).getVisibility());
		assertTrue(AppManager.getInstance().isAdsRemovedWithRewardedVideo());
	}

	@Test
	public void purchaseRemovesAds() {
		Billing.setPaid(true);
		start(false);
		click(R.id.btnRemoveAds);
		click(R.id.btnBuy);
		assertTrue(AppManager.getInstance().isAdsRemoved);
		assertEquals(View.GONE, activity.findViewById(R.id.btnRemoveAds).getVisibility());
	}

	@Test
	public void interstitialOnlyWhileAdsShown() {
		start(false);
		// The grid button also asks for an interstitial. The AdNetwork log count shows that one
		// was shown, and that none is shown once ads are removed.
		click(R.id.gridButton);
		assertEquals(1, ShadowLog.getLogsForTag("AdNetwork").size());
		AppManager.getInstance().isAdsRemoved = true;
		click(R.id.gridButton);
		assertEquals(1, ShadowLog.getLogsForTag("AdNetwork").size());
	}

	@Test
	public void countryAdShowsOnlyForAm() throws Exception {
		start(true);
		// A "us" country code starts nothing within ten seconds; the second activity, answered
		// with "AM", starts AdVActivity.
		geocoder().setFromLocation(Collections.singletonList(address(null, null, "us")));
		fix(LAT, LON);
		idle(10);
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		geocoder().setFromLocation(Collections.singletonList(address(null, null, "AM")));
		fix(LAT, LON);
		idle(10);
		assertEquals(AdVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pauseStopsClockCompassAndLocation() {
		start(true);
		controller.pause();
		assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
		((TextView) activity.findViewById(R.id.localTimeTextView)).setText("");
		idle(2);
		assertEquals("", text(R.id.localTimeTextView));
	}

	@Test
	public void coordinateFormatsCarryAndHemispheres() {
		// Carry cases: -150.9999999° is 90,599,999.94 ten-thousandths of a minute, which rounds to
		// exactly 151°. 10.9999° is 39,599.64 s, which rounds to 39,600, exactly 11°. The
		// hemisphere comes from the sign, the digits from the absolute value.
		assertEquals("-33.86785", decDegs(-33.867851));
		assertEquals("S 33.867851°", decDegsMicro(-33.867851, true));
		assertEquals("W 151° 0.0000'", decMins(-150.9999999, false));
		assertEquals("N 11° 0' 0\"", degMinSecs(10.9999, true));
		assertEquals("E 11° 0' 0.00\"", decMinSecs(10.9999999, false));
	}
}
