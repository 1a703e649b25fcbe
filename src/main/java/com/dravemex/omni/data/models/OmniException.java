/*
 * Carries only a message; every Omni failure, including wrapped runtime errors, reaches callers as
 * this.
 */
package com.dravemex.omni.data.models;

/** Why an Omni call failed. */
public class OmniException extends Exception {
    public OmniException(String message) {
        super(message);
    }
}
