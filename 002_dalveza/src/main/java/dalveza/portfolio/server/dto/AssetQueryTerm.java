package dalveza.portfolio.server.dto;

/**
 * One term of an asset query: an operator applied to a field and its values, or a logical
 * operator (and/or) combining subqueries. Saved finds store it as XML (Simple XML, by field),
 * so the field names are part of the stored format.
 */
public class AssetQueryTerm {

	private static final AssetQueryTerm[] NO_SUBQUERIES = new AssetQueryTerm[0];

	private QueryOperator operator;
	private String fieldName;
	private String[] values;
	private AssetQueryTerm[] subqueries = NO_SUBQUERIES;

	public AssetQueryTerm() {
	}

	public AssetQueryTerm(QueryOperator operator, String fieldName, String[] values, AssetQueryTerm[] subqueries) {
		this.operator = operator;
		this.fieldName = fieldName;
		this.values = values;
		setSubqueries(subqueries);
	}

	public QueryOperator getOperator() {
		return operator;
	}

	public void setOperator(QueryOperator operator) {
		this.operator = operator;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	/**
	 * @return the subqueries of a logical term; never null (empty for a field term)
	 */
	public AssetQueryTerm[] getSubqueries() {
		return subqueries;
	}

	public void setSubqueries(AssetQueryTerm[] subqueries) {
		this.subqueries = (null == subqueries) ? NO_SUBQUERIES : subqueries;
	}

	/**
	 * @return true for the operators comparing the number of values of a field
	 */
	public static boolean isValueCountOperator(QueryOperator op) {
		return op == QueryOperator.valueCountGreaterThan || op == QueryOperator.valueCountLessThan;
	}

	/**
	 * @return true for the date range operators that take a number of days as their value
	 */
	public static boolean isDateRangeWithOneValueOperator(QueryOperator op) {
		return op == QueryOperator.inNextDays || op == QueryOperator.inPreviousDays;
	}

	/**
	 * @return true for the date range operators that take no value
	 */
	public static boolean isDateRangeWithNoValuesOperator(QueryOperator op) {
		return op == QueryOperator.today
				|| op == QueryOperator.thisMonth
				|| op == QueryOperator.thisYear
				|| op == QueryOperator.inPast
				|| op == QueryOperator.inFuture;
	}
}
