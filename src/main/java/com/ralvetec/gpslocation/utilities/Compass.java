/*
 * Feeds accelerometer and magnetometer readings, at game rate between start and stop, into a
 * rotation matrix and turns its azimuth into a whole-degree bearing in 0..359. Each event updates
 * the stored vector for its own sensor. Once both sensors have reported, every event recomputes
 * the bearing, rotates the optional arrow the opposite way and writes the optional text. Views can
 * be attached or left null at any time.
 */
package com.ralvetec.gpslocation.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/** Turns an arrow to the north and writes the azimuth from the accelerometer and the magnetic field sensor. */
public class Compass implements SensorEventListener {
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final Sensor magnetometer;

	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	private boolean hasGravity, hasGeomagnetic;

	private ImageView arrowImageView;
	private TextView azimuthTextView;

	public Compass(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void setArrowImageView(ImageView arrowImageView) {
		this.arrowImageView = arrowImageView;
	}

	public void setAzimuthTextView(TextView azimuthTextView) {
		this.azimuthTextView = azimuthTextView;
	}

	/**
	 * Without either sensor nothing is registered, so the views keep whatever they showed.
	 */
	public void start() {
		if (accelerometer == null || magnetometer == null)
			return;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		float[] rotation = new float[9];
		// Needs a reading from each sensor first. getRotationMatrix returns false, for example in
		// free fall, and the views are then left unchanged.
		if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
			return;
		float[] orientation = new float[3];
		SensorManager.getOrientation(rotation, orientation);
		// getOrientation gives -180°..180°. The cast truncates toward zero, and +360 then % 360
		// wraps negatives, so -90.7° becomes -90 and then 270.
		int azimuth = ((int) Math.toDegrees(orientation[0]) + 360) % 360;
		if (arrowImageView != null)
			arrowImageView.setRotation(-azimuth);
		if (azimuthTextView != null)
			azimuthTextView.setText(String.format(Locale.US, "%d°", azimuth));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
