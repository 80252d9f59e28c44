/*
 * Holds plot data that pairs each time with a low and a high value. The base series comes from the
 * superclass, and the second series is the other bound. The reported min and max span both series
 * so an axis fits them. The Builder collects the three lists in parallel.
 */
package org.soldaria.sensormonitoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Variant of {@link SensorPlots} which takes min/max values
 */
public class SensorRangePlots extends SensorPlots {

	public final ArrayList<Double> secondValues;
	private final Double rangeMin;
	private final Double rangeMax;
	
	public SensorRangePlots(final ArrayList<Date> times, final ArrayList<Double> values, final ArrayList<Double> secondValues) {
		super(times, values);
		// Checked after the superclass constructor has already run; unequal lists throw.
		if (values.size() != secondValues.size()) {
			throw new IllegalArgumentException("Must be equal in size");
		}
		this.secondValues = secondValues;
		// Empty input gives a 0 to 0 range, because Collections.min and max throw on an empty
		// list.
		if (values.size() == 0) {
			rangeMin = 0d;
			rangeMax = 0d;
		} else {
			// If the base minimum is 3 and the second list holds 4 and 9, the range becomes 3 to
			// 9.
			rangeMin = Math.min(this.minValue, Collections.min(secondValues));
			rangeMax = Math.max(this.maxValue, Collections.max(secondValues));
		}
	}

	@Override
	public Double getMinValue() {
		return rangeMin;
	}

	@Override
	public Double getMaxValue() {
		return rangeMax;
	}

	/**
	 * Adding every point to all three lists keeps them equal in length, so create passes the size
	 * check.
	 */
	public static class Builder {
		ArrayList<Date> times;
		ArrayList<Double> mins;
		ArrayList<Double> maxs;

		public Builder(int initialSize) {
			mins = new ArrayList<Double>(initialSize);
			maxs = new ArrayList<Double>(initialSize);
			times = new ArrayList<Date>(initialSize);
		}

		public void add(Date time, Double min, Double max) {
			times.add(time);
			mins.add(min);
			maxs.add(max);
		}

		public SensorRangePlots create() {
			// Mins become the base series and maxs the second series.
			return new SensorRangePlots(times, mins, maxs);
		}
	}


}
