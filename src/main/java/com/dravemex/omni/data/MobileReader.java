/*
 * Omni builds these from the library's reader names and sends only the name to connect.
 */
package com.dravemex.omni.data;

/** A card reader that can be connected, known by its name. */
public class MobileReader {
    private final String name;

    public MobileReader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
