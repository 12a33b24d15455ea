package com.ralvetec.gpslocation.utilities;

import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;
import mil.nga.mgrs.utm.UTM;

/**
 * Coordinate texts. Each value is rounded once in its smallest unit and then split, so a value
 * that rounds to 60 seconds or minutes carries into the next minute or degree.
 */
public class CoordinateConverter {

	public static String decDegs(double value) {
		return String.format(Locale.US, "%.5f", value);
	}

	public static String decDegsMicro(double value, boolean isLatitude) {
		return String.format(Locale.US, "%s %.6f°", hemisphere(value, isLatitude), Math.abs(value));
	}

	public static String decMins(double value, boolean isLatitude) {
		// 1° = 60' × 10,000 = 600,000 units. For example, 150.9999999 × 600,000 rounds to
		// 90,600,000 units, which prints as 151° 0.0000'.
		long units = Math.round(Math.abs(value) * 600000); // ten-thousandths of a minute
		return String.format(Locale.US, "%s %d° %.4f'", hemisphere(value, isLatitude),
				units / 600000, (units % 600000) / 10000.0);
	}

	public static String degMinSecs(double value, boolean isLatitude) {
		// For example, 10.9999 × 3600 = 39,599.64, which rounds to 39,600 s and prints as 11° 0'
		// 0".
		long seconds = Math.round(Math.abs(value) * 3600);
		return String.format(Locale.US, "%s %d° %d' %d\"", hemisphere(value, isLatitude),
				seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	public static String decMinSecs(double value, boolean isLatitude) {
		// 1° = 360,000 units and 1' = 6,000 units. For example, 40.1772 × 360,000 = 14,463,792,
		// which prints as 40° 10' 37.92".
		long units = Math.round(Math.abs(value) * 360000); // hundredths of a second
		return String.format(Locale.US, "%s %d° %d' %.2f\"", hemisphere(value, isLatitude),
				units / 360000, units % 360000 / 6000, (units % 6000) / 100.0);
	}

	public static String utmFromLatLon(double latitude, double longitude) {
		// Point.point takes longitude first.
		return UTM.from(Point.point(longitude, latitude)).toString();
	}

	public static String mgrsFromLatLon(double latitude, double longitude) {
		return MGRS.from(Point.point(longitude, latitude)).toString();
	}

	private static String hemisphere(double value, boolean isLatitude) {
		// Zero and -0.0 give N or E, since neither is below zero.
		if (isLatitude)
			return value < 0 ? "S" : "N";
		return value < 0 ? "W" : "E";
	}
}
