package dalveza.portfolio.server.dto;

/**
 * The operators of an asset query term. They travel by name (REST "operator", scripts, saved finds).
 */
public enum QueryOperator {
	// logical operators, combining the term's subqueries
	operatorAnd,
	operatorOr,

	// asset id operators, the ids are the term's values
	assetsById,
	assetsNotHavingId,

	// free text search; the field name is optional
	matchUnparsedQueryString,

	// field value operators
	equalValue,
	notEqualValue,
	startsWithValue,
	notStartsWithValue,
	containsValue,
	notContainsValue,
	endsWithValue,
	notEndsWithValue,
	lessThanValue,
	lessThanOrEqualValue,
	greaterThanValue,
	greaterThanOrEqualValue,
	nullValue,
	notNullValue,
	intersectsGeometry,

	// number of values of a multi-valued field, compared with the term's first value
	valueCountGreaterThan,
	valueCountLessThan,

	// date ranges taking a number of days as the term's first value
	inNextDays,
	inPreviousDays,

	// date ranges taking no value
	today,
	thisMonth,
	thisYear,
	inPast,
	inFuture;
}
