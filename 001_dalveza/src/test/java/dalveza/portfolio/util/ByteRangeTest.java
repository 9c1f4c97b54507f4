/*
 * Checks ByteRange.parseRangeHeader against a given content length: explicit, open and suffix
 * ranges, the clamping of ends, ranges outside the content, and malformed headers.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The Range: header rules that streaming asset content and video (J18) rest on.
 */
public class ByteRangeTest {

	@Test
	public void parsesExplicitOpenAndSuffixRanges() throws Exception {
		// With 100 bytes, 0-9 is ten bytes because both ends count. 90- runs to the last byte, 99,
		// and -5 means the final five, 95 to 99.
		ByteRange[] ranges = ByteRange.parseRangeHeader("bytes=0-9, 90-, -5", 100);
		assertEquals(3, ranges.length);
		assertEquals(0, ranges[0].first());
		assertEquals(10, ranges[0].length());
		assertEquals(90, ranges[1].first());
		assertEquals(99, ranges[1].last());
		assertEquals(95, ranges[2].first());
		assertEquals(99, ranges[2].last());
	}

	@Test
	public void clampsOrKeepsAnEndPastTheContent() throws Exception {
		assertEquals(99, ByteRange.parseRangeHeader("bytes=50-500", 100)[0].last());
		// Passing false keeps the stated end, 500, instead of clamping it to 99.
		assertEquals(500, ByteRange.parseRangeHeader("bytes=50-500", 100, false)[0].last());
	}

	@Test
	public void skipsRangesBeyondTheContentAndEmptyContent() throws Exception {
		// A range starting past the end, or any range on empty content, is dropped, which leaves
		// an empty array rather than an error.
		assertEquals(0, ByteRange.parseRangeHeader("bytes=200-300", 100).length);
		assertEquals(0, ByteRange.parseRangeHeader("bytes=0-10", 0).length);
	}

	@Test
	public void rejectsMalformedHeaders() {
		// A wrong unit, a missing dash, an end before the start, and a dash with no numbers must
		// each throw.
		for (String header : new String[] {"items=0-1", "bytes=5", "bytes=9-3", "bytes=-"}) {
			try {
				ByteRange.parseRangeHeader(header, 100);
				fail("accepted " + header);
			} catch (Exception expected) {
			}
		}
	}
}
