package com.renvenix.rfid.device.emulator;

/**
 * Rudely abort running process in a standard way
 */
public interface Shutdown {

    /**
     * Shutdown the process.
     */
    boolean shutdown();

}
