package dalveza.portfolio.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * Links a catalog field definition to a metadata definition, for extraction when cataloging
 * or for embedding into files, with a priority among the mappings of the field. A mapping is
 * identified by its field, metadata definition and type (see makeKey); equal mappings have
 * equal keys.
 */
public class MetadataMapping implements Cloneable {

	private String fieldDefinitionId;
	private String metadataDefinitionId;
	private MetadataMappingType type;
	private int priority;

	public MetadataMapping() {
	}

	public String getFieldDefinitionId() {
		return fieldDefinitionId;
	}

	public void setFieldDefinitionId(String fieldDefinitionId) {
		this.fieldDefinitionId = fieldDefinitionId;
	}

	public String getMetadataDefinitionId() {
		return metadataDefinitionId;
	}

	public void setMetadataDefinitionId(String metadataDefinitionId) {
		this.metadataDefinitionId = metadataDefinitionId;
	}

	public MetadataMappingType getType() {
		return type;
	}

	public void setType(MetadataMappingType type) {
		this.type = type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The identity of the mapping: "fieldDefinitionId:metadataDefinitionId:type".
	 */
	public String makeKey() {
		return fieldDefinitionId + ":" + metadataDefinitionId + ":" + type;
	}

	/**
	 * A mapping is valid when it names a field definition, a metadata definition and a type.
	 */
	@JsonIgnore
	public boolean isValid() {
		return null != fieldDefinitionId && !fieldDefinitionId.trim().isEmpty()
				&& null != metadataDefinitionId && !metadataDefinitionId.trim().isEmpty()
				&& null != type;
	}

	@Override
	public MetadataMapping clone() {
		try {
			return (MetadataMapping) super.clone();
		} catch (CloneNotSupportedException e) {
			// cannot happen: the class is Cloneable
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MetadataMapping)) {
			return false;
		}
		MetadataMapping other = (MetadataMapping) o;
		return Objects.equals(fieldDefinitionId, other.fieldDefinitionId)
				&& Objects.equals(metadataDefinitionId, other.metadataDefinitionId)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldDefinitionId, metadataDefinitionId, type);
	}
}
