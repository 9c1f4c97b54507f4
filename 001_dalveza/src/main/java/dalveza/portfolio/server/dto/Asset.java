package dalveza.portfolio.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;

/**
 * An asset of a catalog: its id and the values of its fields, one attribute per field name.
 * Two assets are equal when they have the same asset id.
 */
public class Asset {

	/** The field holding the lock status ("true" when the asset is locked). */
	private static final String LOCK_STATUS_FIELD = "com.dalveza.portfolio.lockStatus";

	private String assetId;
	private MultiValuedAttribute[] attributes = new MultiValuedAttribute[0];

	public Asset() {
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	/**
	 * @return the attributes of the asset; never null
	 */
	public MultiValuedAttribute[] getAttributes() {
		return attributes;
	}

	public void setAttributes(MultiValuedAttribute[] attributes) {
		this.attributes = (null == attributes) ? new MultiValuedAttribute[0] : attributes;
	}

	/**
	 * Adds an attribute, replacing an attribute of the same name.
	 */
	public void addAttribute(MultiValuedAttribute attribute) {
		int i = indexOf(attribute.getName());
		if (i >= 0) {
			attributes[i] = attribute;
		} else {
			attributes = Arrays.copyOf(attributes, attributes.length + 1);
			attributes[attributes.length - 1] = attribute;
		}
	}

	/**
	 * Removes all attributes.
	 */
	public void clearAttributes() {
		attributes = new MultiValuedAttribute[0];
	}

	/**
	 * @return the first value of the named field, or null when it has none
	 */
	public String getSingleValueForName(String name) {
		String[] values = getMultiValuesForName(name);
		return (null == values || 0 == values.length) ? null : values[0];
	}

	/**
	 * @return the values of the named field, or null when the asset has no attribute of that name
	 */
	public String[] getMultiValuesForName(String name) {
		int i = indexOf(name);
		return (i < 0) ? null : attributes[i].getValues();
	}

	/**
	 * Sets the values of the named field, adding the attribute if the asset lacks it.
	 */
	public void setValuesForName(String name, String[] values) {
		int i = indexOf(name);
		if (i >= 0) {
			attributes[i].setValues(values);
		} else {
			MultiValuedAttribute mva = new MultiValuedAttribute();
			mva.setName(name);
			mva.setValues(values);
			addAttribute(mva);
		}
	}

	/**
	 * Sets the named field to the one given value; a null value leaves the field without values.
	 */
	public void setSingleValueForName(String name, String value) {
		setValuesForName(name, (null == value) ? new String[0] : new String[] { value });
	}

	public void setAttributeValue(String name, String value) {
		setSingleValueForName(name, value);
	}

	public void setAttributeValue(String name, boolean value) {
		setSingleValueForName(name, String.valueOf(value));
	}

	public void setAttributeValue(String name, int value) {
		setSingleValueForName(name, String.valueOf(value));
	}

	/**
	 * Leaves the named field without values. The attribute stays (with no values), so that saving
	 * the asset also clears the stored values.
	 */
	public void removeAllValuesForName(String name) {
		setValuesForName(name, new String[0]);
	}

	/**
	 * @return true when the asset's lock status field says it is locked
	 */
	@JsonIgnore
	public boolean isLocked() {
		return Boolean.parseBoolean(getSingleValueForName(LOCK_STATUS_FIELD));
	}

	private int indexOf(String name) {
		for (int i = 0; i < attributes.length; i++) {
			String n = attributes[i].getName();
			if (null == n ? null == name : n.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Asset)) {
			return false;
		}
		String otherId = ((Asset) o).assetId;
		return (null == assetId) ? null == otherId : assetId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return (null == assetId) ? 0 : assetId.hashCode();
	}
}
