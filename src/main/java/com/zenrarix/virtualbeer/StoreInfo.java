/*
 * Supplies the store name that MenuActivity inserts into its rating prompt.
 */
package com.zenrarix.virtualbeer;

public class StoreInfo {

    public final static String getStoreName() {
        return "Google Play";
    }

}
