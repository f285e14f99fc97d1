/*
 * Each call adds the length of one write, in either direction.
 */
package core;

/**
 * Told by the tunnel core of the bytes it carries: tx out to the tunnel, rx back from it.
 */
public interface TrafficListener {
    void addRxBytes(long bytesCount);

    void addTxBytes(long bytesCount);
}
