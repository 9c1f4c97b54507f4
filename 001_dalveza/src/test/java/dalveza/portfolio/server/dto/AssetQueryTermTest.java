/*
 * Builds a saved find as an AND over two field terms, writes it with Simple XML's Persister and
 * reads it back. It then checks the operator, field name, values and subqueries on both levels of
 * the copy that was read.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * Saved finds (a gallery's query term) are stored as XML written and read by Simple XML.
 */
public class AssetQueryTermTest {

	@Test
	public void savedFindRoundTripsThroughXml() throws Exception {
		// A field term carries an operator, a field name and values, with null subqueries; the
		// combining term below carries subqueries instead.
		AssetQueryTerm byPath = new AssetQueryTerm(QueryOperator.startsWithValue, "Path", new String[] { "/photos/" }, null);
		AssetQueryTerm noExtension = new AssetQueryTerm(QueryOperator.nullValue, "Extension Win", null, null);
		AssetQueryTerm savedFind = new AssetQueryTerm(QueryOperator.operatorAnd, null, null,
				new AssetQueryTerm[] { byPath, noExtension });

		StringWriter xml = new StringWriter();
		new Persister().write(savedFind, xml);
		// Reading into a fresh object shows what survives the XML; the operators come back as the
		// same enum constants, as the assertSame checks show.
		AssetQueryTerm read = new Persister().read(AssetQueryTerm.class, xml.toString());

		assertSame(QueryOperator.operatorAnd, read.getOperator());
		assertNull(read.getFieldName());
		assertEquals(2, read.getSubqueries().length);
		AssetQueryTerm first = read.getSubqueries()[0];
		assertSame(QueryOperator.startsWithValue, first.getOperator());
		assertEquals("Path", first.getFieldName());
		assertArrayEquals(new String[] { "/photos/" }, first.getValues());
		AssetQueryTerm second = read.getSubqueries()[1];
		// noExtension was built with null values, and they are still null after the round trip.
		assertNull(second.getValues());
		// a field term has no subqueries, never null ones
		assertEquals(0, second.getSubqueries().length);
	}
}
