/*
 * Checked exception that carries only a ConfigurationErrorCode, with no message or cause.
 */
package com.tellalix.chipdnamobile;

 class ConfigurationException extends Exception {

    private static final long serialVersionUID = -6029113795640755434L;

    private final ConfigurationErrorCode errorCode;

     ConfigurationException(ConfigurationErrorCode aErrorCode) {
        errorCode = aErrorCode;
    }

    public ConfigurationErrorCode getErrorCode() {
        return errorCode;
    }
}
