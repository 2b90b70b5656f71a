package com.bridalix.license;

/**
 *
 * Callback interface implemented by the client.
 * <p>
 */

public interface Callback {

    /**
     * Executes the callback.
     */

    public void execute();

}
