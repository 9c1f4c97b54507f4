/*
 * A Semaphore that makes the protected reducePermits public, so callers can shrink the available
 * permits without acquiring them.
 */
package dalveza.portfolio.util;

import java.util.concurrent.Semaphore;

class ReducibleSemaphore extends Semaphore
{
    public ReducibleSemaphore(int permits, boolean isFair)
    {
        super(permits, isFair);
    }

    private static final long serialVersionUID = 3773480142393064349L;

	@Override
    public void reducePermits(int n)
    {
	    super.reducePermits(n);
    }
}
