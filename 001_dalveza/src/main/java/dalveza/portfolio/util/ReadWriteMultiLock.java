/*
 * Provides per-key read and write locks on arbitrary objects, waiting by polling every 10 ms
 * instead of blocking. Every acquire first claims the key in the shared write-locked set, so
 * readers and writers pass the same gate. A reader then increments the key's count in the reader
 * map and gives up the gate. A writer keeps the gate and waits until that count is zero. Each
 * acquireLock must be matched by a releaseLock with the same key and forWrite flag.
 */
package dalveza.portfolio.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReadWriteMultiLock
{
    private Map<Object, Integer> readLockedItems = new HashMap<Object, Integer>();
    private Set<Object> writeLockedItems = new HashSet<Object>();

    /**
     * Spins until add succeeds, which happens only when no other thread holds the key; keys match
     * by equals and hashCode.
     */
    private void acquireWriteLock(Object key) throws Exception
    {
        boolean isWriteLockAcquired = false;

        while (!isWriteLockAcquired)
        {
            synchronized (writeLockedItems)
            {
                isWriteLockAcquired = writeLockedItems.add(key);
            }

            if (!isWriteLockAcquired)
            {
                Thread.sleep(10);
            }
        }
    }

    public void acquireLock(Object key, boolean forWrite) throws Exception
    {
        acquireWriteLock(key);

        if (forWrite)
        {
            boolean isReadLocked = true;

            // hold the write lock and wait until all readers are gone
            while (isReadLocked)
            {
                Integer refcount = readLockedItems.get(key);
                if (refcount == null || refcount == 0)
                {
                    return;
                }

                Thread.sleep(10);
            }
        }
        else
        {
            synchronized (readLockedItems)
            {
                Integer refcount = readLockedItems.get(key);
                if (refcount == null)
                {
                    readLockedItems.put(key, 1);
                }
                else
                {
                    readLockedItems.put(key, refcount + 1);
                }
            }

            synchronized (writeLockedItems)
            {
                writeLockedItems.remove(key);
            }
        }
    }

    public void releaseLock(Object key, boolean forWrite)
    {
        if (forWrite)
        {
            synchronized (writeLockedItems)
            {
                writeLockedItems.remove(key);
            }
        }
        else
        {
            synchronized (readLockedItems)
            {
                Integer refcount = readLockedItems.get(key);
                if (refcount != null && refcount.intValue() > 0)
                {
                    readLockedItems.put(key, refcount - 1);
                }
            }
        }
    }
}
