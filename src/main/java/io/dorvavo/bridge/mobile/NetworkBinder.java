package io.dorvavo.bridge.mobile;

/**
 * Contract for binding a socket to a host within a timeout.
 */
public interface NetworkBinder {

    /**
     * Implementations may throw any checked exception; callers must handle failure.
     */
    void bindSocket(String host, long timeout) throws Exception;

}
