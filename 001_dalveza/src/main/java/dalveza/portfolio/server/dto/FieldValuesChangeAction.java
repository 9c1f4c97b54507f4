package dalveza.portfolio.server.dto;

/**
 * What a FieldValuesChange does to a field's values. Sent by token(), which is the name, and
 * read back with valueOf.
 */
public enum FieldValuesChangeAction {
	add,
	append,
	replace,
	replaceAllValues,
	delete,
	deleteAllValues;

	/**
	 * @return the string that stands for this action on the wire
	 */
	public String token() {
		return name();
	}
}
