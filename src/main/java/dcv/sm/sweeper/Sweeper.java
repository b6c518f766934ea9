/*
 * Contract for a periodic cleanup task that a scheduler runs repeatedly.
 */
package dcv.sm.sweeper;

public interface Sweeper {
    /**
     * Sweep execution.
     */
    void sweep();
}
