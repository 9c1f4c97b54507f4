package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A predefined value of a hierarchical field, with its child values.
 */
public class NestedValue {

	private String id;
	private String parentId;
	private String value;
	private List<NestedValue> children = new ArrayList<NestedValue>();

	public NestedValue() {
	}

	public NestedValue(String value) {
		this.value = value;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The child values; never null, and the value's own list.
	 */
	public List<NestedValue> getChildren() {
		return children;
	}

	public void setChildren(List<NestedValue> children) {
		this.children = (null == children) ? new ArrayList<NestedValue>() : children;
	}

	/**
	 * The value and all values below it, each parent before its children.
	 */
	public static List<String> getAllValueStringsForNestedValue(NestedValue nestedValue) {
		List<String> result = new ArrayList<String>();
		addAllValueStrings(nestedValue, result);
		return result;
	}

	private static void addAllValueStrings(NestedValue nestedValue, List<String> result) {
		if (null == nestedValue) {
			return;
		}
		result.add(nestedValue.getValue());
		for (NestedValue child : nestedValue.getChildren()) {
			addAllValueStrings(child, result);
		}
	}

	/**
	 * The values in the form catalog templates (plists) store them: a list of the value strings
	 * in which a value with children is followed by the list of its children, in the same form.
	 */
	public static List<Object> getNestedValueListForPlist(List<NestedValue> nestedValues) {
		List<Object> result = new ArrayList<Object>();
		if (null == nestedValues) {
			return result;
		}
		for (NestedValue nestedValue : nestedValues) {
			if (null == nestedValue) {
				continue;
			}
			result.add(nestedValue.getValue());
			if (!nestedValue.getChildren().isEmpty()) {
				result.add(getNestedValueListForPlist(nestedValue.getChildren()));
			}
		}
		return result;
	}
}
