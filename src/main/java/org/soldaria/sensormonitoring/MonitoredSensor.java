package org.soldaria.sensormonitoring;

/**
 * Natural order puts named sensors first, sorted by name, then unnamed ones by id.
 */
public class MonitoredSensor implements Comparable<MonitoredSensor> {

	private final int sensorId;
	private final String field;
	private final String sensorName;
	private boolean isMonitored;

	/**
	 * A null name means the name is unknown; isNameKnown and compareTo rely on that.
	 */
	public MonitoredSensor(int sensorId, String field, boolean isMonitored) {
		this(sensorId, field, null, isMonitored);
	}

	public MonitoredSensor(int sensorId, String field, String sensorName,
			boolean isMonitored) {
		super();
		this.sensorId = sensorId;
		this.field = field;
		this.sensorName = sensorName;
		this.isMonitored = isMonitored;
	}

	public String getField() {
		return field;
	}

	public int getSensorId() {
		return sensorId;
	}

	public String getSensorName() {
		return sensorName;
	}

	public boolean isMonitored() {
		return isMonitored;
	}

	public boolean shouldBeDeletedFromDb() {
		return !isMonitored;
	}

	@Override
	public int compareTo(MonitoredSensor another) {
		int retVal = 0;

		if (getSensorName() == null && another.getSensorName() == null) {
			// If there's no name available, sort by id.
			retVal = Integer.valueOf(getSensorId())
					.compareTo(another.getSensorId());
		} else if (getSensorName() != null && another.getSensorName() != null) {
			// If there are names available, sort by name.
			retVal = getSensorName().compareTo(another.getSensorName());
		} else {
			// Only the sign matters: a positive value puts the unnamed sensor after the named one.
			if (getSensorName() == null) {
				// If there is no name in this object, it should be last.
				retVal = 2;
			} else if (getSensorName() != null) {
				// If there is a name in this object, it should be first.
				retVal = -1;
			}
		}

		return retVal;
	}

	public boolean isNameKnown() {
		return getSensorName() != null;
	}

	public void setIsMonitored(boolean b) {
		isMonitored = b;
	}

}
