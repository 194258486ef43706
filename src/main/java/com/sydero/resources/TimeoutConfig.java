/*
 * Holds one mutable static timeout of 30000 ms, shared by all readers.
 */
package com.sydero.resources;

public final class TimeoutConfig {

    public static int timeoutMillis = 30000;

}
