/*
 * Mutable record of a Runner thread's state, the start of its current item in milliseconds, and
 * that item; clone makes a shallow copy.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

class ThreadStatus {
	enum State {
		waiting,
		executing,
		finalizing
	};
	
	State state = State.waiting;
	/**
	 * Zero while the thread is idle.
	 */
	long startOfCurrentOperation = 0;
	MultiQueue.QueueItem qi = null;
	
	public ThreadStatus clone() {
		ThreadStatus result = new ThreadStatus();
		result.state = state;
		result.startOfCurrentOperation = startOfCurrentOperation;
		result.qi = qi;
		
		return result;
	}
}
