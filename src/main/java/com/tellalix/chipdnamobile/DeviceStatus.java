/*
 * Holds a payment device's connection status together with its identity details and error
 * information. Most getters are public while the setters are package-private, so only library code
 * fills an instance. The static helpers map DeviceStatusEnum values to fixed strings and back. The
 * two round-trip for all four values.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;

/** Represents the status of a payment device. */
public class DeviceStatus {
    // Status strings used by toStatusString & fromStatusString
    private static String STATUS_UNKNOWN = "UNKNOWN";
    /**
     * Each string matches exactly one DeviceStatusEnum value in both toStatusString and
     * fromStatusString, so changing a string affects both directions.
     */
    private static String STATUS_CONNECTED = "CONNECTED";
    private static String STATUS_DISCONNECTED = "DISCONNECTED";
    private static String STATUS_CONNECTED_UNCONFIGURED = "CONNECTED_UNCONFIGURED";

    /** The status of the payment device. */
    public enum DeviceStatusEnum {
        /** Indicates that the status of the device could not be determined; for example
            due to an intermittent or permanent connection issue. */
        DeviceStatusUnknown,
        /** Indicates that the device is disconnected. */
        DeviceStatusDisconnected,
        /** Indicates that the device is connected. */
        DeviceStatusConnected,
        /** indicates that the device is connected but unconfigured */
        DeviceStatusConnectedUnconfigured
    };


    /**
     * Null until setStatus is called; every other field likewise starts null.
     */
    private DeviceStatusEnum status;
    private String availabilityError;

    /**
     * The getter hands out this same map, so changes made through it are seen by later callers.
     */
    private HashMap<String, String> errorInformation;

    // information about the pin pad
    private String name;
    private String make;
    private String model;
    private String firmwareName;
    private String firmwareVersion;
    private String serialNumber;
    /**
     * Its accessors are package-private, unlike the public getters above, so the error code is not
     * visible outside the package.
     */
    private PaymentDeviceErrorCode errorCode;


    public DeviceStatusEnum getStatus() {
        return this.status;
    }

    void setStatus(DeviceStatusEnum status) {
        this.status = status;
    }

    public String getAvailabilityError() {
        return this.availabilityError;
    }

    void setAvailabilityError(String availabilityError) {
        this.availabilityError = availabilityError;
    }

    public HashMap<String, String> getErrorInformation() {
        return this.errorInformation;
    }

    void setErrorInformation(HashMap<String, String> errorInformation) {
        this.errorInformation = errorInformation;
    }

    public String getName() {
        return this.name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getMake() {
        return this.make;
    }

    void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return this.model;
    }

    void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareName() {
        return this.firmwareName;
    }

    void setFirmwareName(String firmwareName) {
        this.firmwareName = firmwareName;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    PaymentDeviceErrorCode getErrorCode() {
        return errorCode;
    }

    void setErrorCode(PaymentDeviceErrorCode anErrorCode) {
        this.errorCode = anErrorCode;
    }

    /**
     * state must not be null, because a switch on a null enum throws NullPointerException instead
     * of taking the default branch; for example, DeviceStatusConnectedUnconfigured gives
     * "CONNECTED_UNCONFIGURED".
     */
    static String toStatusString(DeviceStatusEnum state) {
        String retVal;
        switch (state) {
            case DeviceStatusDisconnected:
                retVal = STATUS_DISCONNECTED;
                break;
            case DeviceStatusConnected:
                retVal = STATUS_CONNECTED;
                break;
            case DeviceStatusConnectedUnconfigured:
                retVal = STATUS_CONNECTED_UNCONFIGURED;
                break;
            // The default branch also covers any value added to the enum later, mapping it to
            // "UNKNOWN".
            case DeviceStatusUnknown:
            default:
                retVal = STATUS_UNKNOWN;
                break;
        }
        return retVal;
    }

    /**
     * Matches the whole string without regard to case: "connected" gives DeviceStatusConnected,
     * while null or any unmatched text gives DeviceStatusUnknown.
     */
    static DeviceStatusEnum fromStatusString(String statusString) {
        DeviceStatusEnum retVal;
        // Calling equalsIgnoreCase on the constant rather than the argument keeps a null
        // statusString from throwing.
        if (STATUS_DISCONNECTED.equalsIgnoreCase(statusString))
            retVal = DeviceStatusEnum.DeviceStatusDisconnected;
        else if (STATUS_CONNECTED.equalsIgnoreCase(statusString))
            retVal = DeviceStatusEnum.DeviceStatusConnected;
        else if (STATUS_CONNECTED_UNCONFIGURED.equalsIgnoreCase(statusString))
            retVal = DeviceStatusEnum.DeviceStatusConnectedUnconfigured;
        else
            retVal = DeviceStatusEnum.DeviceStatusUnknown;
        return retVal;
    }
}
