package dalveza.portfolio.util;

import java.util.Iterator;

/**
 * Works through a sequence of items in chunks: each item is handed to {@link #handleItem(Object)},
 * and after every chunkSize items (and after the last one) {@link #processChunk()} acts on the
 * chunk gathered so far.
 *
 * @param <T> the type of the items
 */
public abstract class ProcessInChunks<T> {

	private final int chunkSize;

	/**
	 * @param chunkSize the number of items in a chunk; at least 1
	 */
	protected ProcessInChunks(int chunkSize) {
		if (chunkSize < 1) {
			throw new IllegalArgumentException("chunk size must be at least 1: " + chunkSize);
		}
		this.chunkSize = chunkSize;
	}

	/**
	 * Adds one item to the current chunk.
	 */
	public abstract void handleItem(T item) throws DamEspException;

	/**
	 * Acts on the items handled since the last chunk.
	 */
	public abstract void processChunk() throws DamEspException;

	/**
	 * Handles every item of the iterator, processing a chunk whenever it is full and once more for
	 * the remaining items.
	 */
	public void process(Iterator<T> items) throws DamEspException {
		int count = 0;
		while (items.hasNext()) {
			handleItem(items.next());
			count++;
			if (count == chunkSize) {
				processChunk();
				count = 0;
			}
		}
		if (count > 0) {
			processChunk();
		}
	}
}
