/*
 * Converts metres by dividing by exact international factors: 5 m gives 5 / 0.3048 ≈ 16.40 feet,
 * and 1609.344 m gives one mile.
 */
package com.ralvetec.gpslocation.utilities;

/** International foot and mile. */
public class UnitConverter {
	private static final double METERS_PER_FOOT = 0.3048;
	private static final double METERS_PER_MILE = 1609.344;

	public static double meterToFeet(double meters) {
		return meters / METERS_PER_FOOT;
	}

	public static double meterToMiles(double meters) {
		return meters / METERS_PER_MILE;
	}

	public static double meterToKm(double meters) {
		return meters / 1000;
	}
}
