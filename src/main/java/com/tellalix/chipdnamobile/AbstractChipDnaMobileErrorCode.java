/*
 * Base for serializable error codes: a fixed error string set at construction, plus a description
 * that stays null until setErrorDescription assigns it.
 */
package com.tellalix.chipdnamobile;

import java.io.Serializable;

@SuppressWarnings("serial")
abstract class AbstractChipDnaMobileErrorCode implements Serializable {

    private String errorDescription;
    private final String errorString;

    AbstractChipDnaMobileErrorCode(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return this.errorString;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
