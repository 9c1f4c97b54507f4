package dalveza.portfolio.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Receives the documents of an Elasticsearch response while it is parsed as a stream, so that large
 * results never sit in memory. For each document (a hit of a search or scroll, or a doc of a multi-get)
 * every value is handed to {@link #getFieldValues(String, Object)} with the name of the key it belongs
 * to (the values of an array each with the array's key, the values of nested objects with their own
 * keys; "_id" and the other metadata of the document included), then {@link #endFieldValues()} is
 * called. Subclasses say what to do with the values.
 */
public abstract class AssetFieldsReader {

	/**
	 * The shape of the response: a search or scroll response ("hits": {"hits": [...]}) or a multi-get
	 * response ("docs": [...]).
	 */
	public enum ResultsType {
		query,
		mget
	}

	/**
	 * The scroll id of a scrolled search: set by the caller before asking for the next page, replaced
	 * by the "_scroll_id" of each response read.
	 */
	public String scrollId;

	private boolean stopped;

	protected AssetFieldsReader() {
	}

	/**
	 * Receives one value of the current document.
	 *
	 * @return false to stop reading the response (and any further pages of it)
	 */
	protected abstract boolean getFieldValues(String key, Object value);

	/**
	 * Called when all values of a document have been received.
	 */
	protected void endFieldValues() {
	}

	/**
	 * @return the handler that parses a response for this reader
	 */
	protected ContentHandler getContentHandler() {
		return new QueryContentHandler(this);
	}

	/**
	 * Parses one response, handing its documents to this reader.
	 */
	public void read(Reader json, ResultsType type) throws IOException, ParseException {
		stopped = false;
		ContentHandler handler = getContentHandler();
		if (handler instanceof QueryContentHandler) {
			((QueryContentHandler) handler).setResultsType(type);
		}
		new JSONParser().parse(json, handler);
	}

	/**
	 * Parses a response for an AssetFieldsReader. keyStack holds the keys of the object entries the
	 * parser is in (an array's elements see the array's key on top); getValues is true while the parser
	 * is inside a document.
	 */
	public static class QueryContentHandler implements ContentHandler {

		protected final AssetFieldsReader reader;

		protected final List<String> keyStack = new ArrayList<String>();

		protected boolean getValues = false;

		private ResultsType resultsType = ResultsType.query;

		/** one entry per open object (false) or array (true) */
		private final List<Boolean> containerStack = new ArrayList<Boolean>();

		/** size of containerStack outside the current document */
		private int documentLevel = -1;

		/** multi-get documents are held back until it is known whether they were found */
		private final List<String> heldKeys = new ArrayList<String>();
		private final List<Object> heldValues = new ArrayList<Object>();
		private boolean found = true;

		public QueryContentHandler(AssetFieldsReader reader) {
			this.reader = reader;
		}

		public void setResultsType(ResultsType resultsType) {
			this.resultsType = (resultsType == null) ? ResultsType.query : resultsType;
		}

		protected <T> T last(List<T> l) {
			int size = l.size();
			return (size > 0) ? l.get(size - 1) : null;
		}

		private <T> T removeLast(List<T> l) {
			return l.remove(l.size() - 1);
		}

		/**
		 * @return whether an object starting now is a document of the response
		 */
		private boolean atDocument() {
			if (!Boolean.TRUE.equals(last(containerStack))) {
				return false;
			}
			if (resultsType == ResultsType.mget) {
				return containerStack.size() == 2 && keyStack.size() == 1 && "docs".equals(keyStack.get(0));
			}
			return containerStack.size() == 3 && keyStack.size() == 2
					&& "hits".equals(keyStack.get(0)) && "hits".equals(keyStack.get(1));
		}

		@Override
		public void startJSON() throws ParseException, IOException {
			keyStack.clear();
			containerStack.clear();
			getValues = false;
			documentLevel = -1;
		}

		@Override
		public void endJSON() throws ParseException, IOException {
		}

		@Override
		public boolean startObject() throws ParseException, IOException {
			if (!getValues && atDocument()) {
				getValues = true;
				documentLevel = containerStack.size();
				heldKeys.clear();
				heldValues.clear();
				found = true;
			}
			containerStack.add(Boolean.FALSE);
			return true;
		}

		@Override
		public boolean endObject() throws ParseException, IOException {
			removeLast(containerStack);
			if (getValues && containerStack.size() == documentLevel) {
				getValues = false;
				documentLevel = -1;
				if (resultsType == ResultsType.mget) {
					if (found) {
						for (int i = 0; i < heldKeys.size() && !reader.stopped; i++) {
							reader.stopped = !reader.getFieldValues(heldKeys.get(i), heldValues.get(i));
						}
					}
					heldKeys.clear();
					heldValues.clear();
					if (!found) {
						return true;
					}
				}
				if (!reader.stopped) {
					reader.endFieldValues();
				}
			}
			return !reader.stopped;
		}

		@Override
		public boolean startObjectEntry(String key) throws ParseException, IOException {
			keyStack.add(key);
			return true;
		}

		@Override
		public boolean endObjectEntry() throws ParseException, IOException {
			removeLast(keyStack);
			return true;
		}

		@Override
		public boolean startArray() throws ParseException, IOException {
			containerStack.add(Boolean.TRUE);
			return true;
		}

		@Override
		public boolean endArray() throws ParseException, IOException {
			removeLast(containerStack);
			return true;
		}

		@Override
		public boolean primitive(Object value) throws ParseException, IOException {
			String key = last(keyStack);
			if (getValues) {
				if (resultsType == ResultsType.mget) {
					if (containerStack.size() == documentLevel + 1 && "found".equals(key)) {
						found = !Boolean.FALSE.equals(value);
					}
					heldKeys.add(key);
					heldValues.add(value);
				} else {
					reader.stopped = !reader.getFieldValues(key, value);
				}
			} else if (containerStack.size() == 1 && "_scroll_id".equals(key) && value != null) {
				reader.scrollId = value.toString();
			}
			return !reader.stopped;
		}
	}
}
