package dalveza.portfolio.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * A server-wide metadata item (an XMP, EXIF, IPTC, ... property) that catalog fields can be
 * mapped to: its tag (e.g. "dc:title"), display names and types. Definitions are equal when
 * their ids and tags are equal.
 */
public class MetadataDefinition {

	private String id;
	private String parentId;
	private String tag;
	private String displayName;
	private Attribute[] displayNames;
	private MetadataType metadataType;
	private DataType dataType;
	private MultiValueType multiValueType;
	private boolean isEditable;
	private boolean canEmbed;

	public MetadataDefinition() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The localized display names: name = language, value = display name.
	 */
	public Attribute[] getDisplayNames() {
		return displayNames;
	}

	public void setDisplayNames(Attribute[] displayNames) {
		this.displayNames = displayNames;
	}

	public MetadataType getMetadataType() {
		return metadataType;
	}

	public void setMetadataType(MetadataType metadataType) {
		this.metadataType = metadataType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public MultiValueType getMultiValueType() {
		return multiValueType;
	}

	public void setMultiValueType(MultiValueType multiValueType) {
		this.multiValueType = multiValueType;
	}

	public boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean getCanEmbed() {
		return canEmbed;
	}

	public void setCanEmbed(boolean canEmbed) {
		this.canEmbed = canEmbed;
	}

	/**
	 * Whether values of this definition can be written into files: XMP and IPTC items
	 * (IPTC is written through its XMP form), except structures, which only hold other items.
	 */
	public boolean computeCanEmbedValue() {
		boolean embeddableType = MetadataType.XMP == metadataType || MetadataType.IPTC == metadataType;
		return embeddableType && DataType.Structure != dataType;
	}

	/**
	 * A definition is valid when it has a tag, a display name and all three types, and any
	 * id or parent id it carries is a number.
	 */
	@JsonIgnore
	public boolean isValid() {
		if (null == tag || tag.trim().isEmpty()) {
			return false;
		}
		if (null == displayName || displayName.trim().isEmpty()) {
			return false;
		}
		if (null == metadataType || null == dataType || null == multiValueType) {
			return false;
		}
		return isEmptyOrNumber(id) && isEmptyOrNumber(parentId);
	}

	private static boolean isEmptyOrNumber(String s) {
		if (null == s || s.isEmpty()) {
			return true;
		}
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MetadataDefinition)) {
			return false;
		}
		MetadataDefinition other = (MetadataDefinition) o;
		return Objects.equals(id, other.id) && Objects.equals(tag, other.tag);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, tag);
	}
}
