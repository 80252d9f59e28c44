/*
 * Holds a sensor time series with values paired to timestamps by index, plus its size, last index,
 * minimum and maximum, all computed once at construction. Builder collects points and creates it.
 * An empty series has a minimum and maximum of 0.0 and a last index of -1.
 */
package org.soldaria.sensormonitoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SensorPlots {

	public final ArrayList<Date> times;
	public final ArrayList<Double> values;
	public final int lastIndex;
	public final int size;
	
	public final Double minValue;
	public final Double maxValue;
	
	public SensorPlots(ArrayList<Date> times, ArrayList<Double> values) {
		// Times and values pair by index, so their lengths must match.
		if (times.size() != values.size()) {
			throw new IllegalArgumentException("Must be equal in size");
		}
		this.times = times;
		this.values = values;
		this.lastIndex = values.size() - 1;
		this.size = values.size();
		
		if (size == 0) {
			minValue = 0.0;
			maxValue = 0.0;
		} else {
			minValue = Collections.min(values);
			maxValue = Collections.max(values);
		}
	}

	public Double getMinValue() {
		return minValue;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	/**
	 * Builder is used to build plot series.
	 *
	 */
	public static class Builder {
		ArrayList<Double> values;
		ArrayList<Date> times;
		
		public Builder(int initialSize) {
			this.values = new ArrayList<Double>(initialSize);
			this.times = new ArrayList<Date>(initialSize);			
		}
		
		/**
		 * Appending to both lists together keeps their lengths equal, so create never fails the
		 * size check.
		 */
		public void add(Date time, Double value) {
			times.add(time);
			values.add(value);
		}
		
		/**
		 * Creates the plot series from the added points.
		 * 
		 * @return SensorPlots
		 */
		public SensorPlots create() {
			return new SensorPlots(times, values);
		}
	}
}
