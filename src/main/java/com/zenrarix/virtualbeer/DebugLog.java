/*
 * Offers a static debug-logging call whose body performs no work.
 */
package com.zenrarix.virtualbeer;

public class DebugLog {

    public final static void log(String msg) {
    }
}
