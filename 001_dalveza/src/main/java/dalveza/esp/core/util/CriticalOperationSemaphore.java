package dalveza.esp.core.util;

import java.util.concurrent.Semaphore;

/**
 * Lets one critical server operation (e.g. a directory-service sync) run at a time. A caller
 * enters before the operation, waiting while another one runs, and leaves when it is done,
 * normally in a finally block.
 */
public class CriticalOperationSemaphore {

	private static final CriticalOperationSemaphore instance = new CriticalOperationSemaphore();

	private final Semaphore semaphore = new Semaphore(1, true);

	private CriticalOperationSemaphore() {
	}

	public static CriticalOperationSemaphore getInstance() {
		return instance;
	}

	/**
	 * Waits until no other critical operation runs, then marks this one as running.
	 */
	public void enter() {
		semaphore.acquireUninterruptibly();
	}

	/**
	 * Marks the running critical operation as done, letting the next one enter.
	 */
	public void leave() {
		semaphore.release();
	}
}
