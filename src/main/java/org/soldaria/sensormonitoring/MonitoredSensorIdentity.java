/*
 * A value type pairing a sensor id with a field name. equals and hashCode use both, and a null
 * field equals only another null field.
 */
package org.soldaria.sensormonitoring;

/**
 * Identifies one logged series: a sensor id and a data field name. Equal ids and fields make equal
 * identities, so it can be a map key.
 */
public final class MonitoredSensorIdentity {

	private final int sensorId;
	private final String field;

	public MonitoredSensorIdentity(int sensorId, String field) {
		this.sensorId = sensorId;
		this.field = field;
	}

	public int getId() {
		return sensorId;
	}

	public String getField() {
		return field;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MonitoredSensorIdentity)) {
			return false;
		}
		MonitoredSensorIdentity other = (MonitoredSensorIdentity) o;
		return sensorId == other.sensorId
				&& (field == null ? other.field == null : field.equals(other.field));
	}

	@Override
	public int hashCode() {
		// For example, sensor 2 with a null field hashes to 62; with a field, the field's hashCode
		// is added to 62.
		return 31 * sensorId + (field == null ? 0 : field.hashCode());
	}
}
