package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CollationTest {

	@Test
	public void collationIsParsedByLanguageWithDefault() {
		assertSame(Collation.de, Collation.fromString("de"));
		assertSame(Collation.ja, Collation.fromString("ja_JP"));
		assertSame(Collation.DEFAULT_COLLATION, Collation.fromString(Collation.DEFAULT_COLLATION.toString()));
		assertSame(Collation.DEFAULT_COLLATION, Collation.fromString(null));
		assertSame(Collation.DEFAULT_COLLATION, Collation.fromString("xx"));
	}
}
