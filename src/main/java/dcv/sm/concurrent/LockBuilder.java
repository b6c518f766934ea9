package dcv.sm.concurrent;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Convenience class to create a lock.
 */
public class LockBuilder {

    public ReentrantLock newReentrantLock() {
        return new ReentrantLock();
    }
}
