/*
 * Describes a device or sensor exposed as a named variable, keyed by an ExportedEntityId whose id,
 * extraId and type all take part in equality. The entity counts as exported while it holds a
 * variable name; clearing it through setExportToTasker(null) makes shouldBeDeletedFromDb return
 * true. getDefaultExportedVariable builds a name from getPrefix, the numeric id and the extraId.
 * compareTo orders lists with named entities first.
 */
package org.soldaria.monitoring;

import org.soldaria.R;

public class ExportedEntity implements Comparable<ExportedEntity> {
	
	/**
	 * The leading %% yields a literal percent sign, so prefix RSD with id 5 formats as %RSD_5.
	 */
	private static final String EXPORTED_FORMAT = "%%%s_%s";
	private static final String EXPORTED_FORMAT_EXTRA_ID = "%%%s_%s_%s";
	
	/**
	 * Immutable key: two ids are equal only when id, type and extraId all match, and two null
	 * extraIds count as equal. hashCode mixes the same three fields, so equal ids hash alike in
	 * maps and sets.
	 */
	public static class ExportedEntityId {
		private final int id;
		private final String extraId;
		private final int type;
		
		public ExportedEntityId(int id, String extraId, int type) {
			this.id = id;
			this.extraId = extraId;
			this.type = type;
		}
		
		public String getExtraId() {
			return extraId;
		}
		
		public int getId() {
			return id;
		}
		
		public int getType() {
			return type;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((extraId == null) ? 0 : extraId.hashCode());
			result = prime * result + id;
			result = prime * result + type;
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExportedEntityId other = (ExportedEntityId) obj;
			if (extraId == null) {
				if (other.extraId != null)
					return false;
			} else if (!extraId.equals(other.extraId))
				return false;
			if (id != other.id)
				return false;
			if (type != other.type)
				return false;
			return true;
		}
		
	}
	
	
	private final ExportedEntityId id;
	private String entityName;
	/**
	 * A null value means the entity is not exported; this is the only field a setter changes after
	 * construction.
	 */
	private String taskerExportVariable;
	
	public ExportedEntity(ExportedEntityId id, String taskerExportVariable) {
		this.id = id;
		this.taskerExportVariable = taskerExportVariable;
	}
	
	public ExportedEntity(int id, String extraId, int type, String taskerExportVariable) {
		this.id = new ExportedEntityId(id, extraId, type);
		this.taskerExportVariable = taskerExportVariable;
	}
	
	public ExportedEntity(int id, String extraId, int type, String entityName, String taskerExportVariable) {
		this.id = new ExportedEntityId(id, extraId, type);
		this.taskerExportVariable = taskerExportVariable;
		this.entityName = entityName;
	}
	
	public ExportedEntity(ExportedEntityId id, String name, String exportVariable) {
		this.id = id;
		this.entityName = name;
		this.taskerExportVariable = exportVariable;
	}
	
	public String getPrefix() {
		String prefix = "RSU";
		
		// Any type other than device and sensor keeps the default RSU prefix.
		switch(id.type) {
		case R.id.device:
			prefix = "RSD";
			break;
		case R.id.item_type_sensor:
			prefix = "RS";
			break;
		}
		
		return prefix;
	}

	public ExportedEntityId getId() {
		return id;
	}
	
	public boolean isExportToTasker() {
		return taskerExportVariable != null;
	}
	
	public String getExportVariable() {
		return taskerExportVariable;
	}
	
	public boolean shouldBeDeletedFromDb() {
		return !isExportToTasker();
	}
	
	public boolean isNameKnown() {
		return entityName != null;
	}
	
	public String getEntityName() {
		return entityName;
	}
	
	@Override
	public int compareTo(ExportedEntity another) {
		// Named entities sort before unnamed ones. Two unnamed entities compare by numeric id, and
		// two named ones by case-sensitive String order, so "Lamp" comes before "lamp".
		if(entityName == null && another.entityName == null) {
			return ((Integer) getId().getId()).compareTo(another.getId().getId());
		} else if(entityName != null && another.entityName != null) {
			return entityName.compareTo(another.entityName);
		} else if(entityName == null) {
			return 2;
		} else if(entityName != null) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public String getDefaultExportedVariable() {
		// An extraId equal to the empty string gives the two-part name. Any other extraId is
		// upper-cased into a third part, so a sensor with id 12 and extraId temp gives
		// %RS_12_TEMP.
		if("".equals(getId().extraId))
			return String.format(EXPORTED_FORMAT, getPrefix(), getId().id);
		return String.format(EXPORTED_FORMAT_EXTRA_ID, getPrefix(), getId().id, getId().getExtraId().toUpperCase());
	}
	
	public void setExportToTasker(String variable) {
		this.taskerExportVariable = variable;
	}
	
}
