/*
 * Process-wide store of reader details, kept in static volatile fields that the setters overwrite
 * and, of these, only the model is read back here. Being static, the values outlive any one reader
 * connection, and each write replaces the last value. Volatile makes a value written on one thread
 * visible to reads on any other.
 */
package com.tellalix.chipdnamobile;

/**
 * What is known of the connected reader (make, model, versions), as the device classes read it
 * from the reader.
 */
final class DeviceDiagnostics {
    /**
     * Every field starts null and stays null until its setter runs.
     */
    private static volatile String manufacturer;
    private static volatile String model;
    private static volatile String deviceName;
    private static volatile String serialNumber;
    private static volatile String firmwareVersion;
    private static volatile String hardwareVersion;
    private static volatile String softwareVersion;
    private static volatile String kernelVersion;
    private static volatile String lastErrors;

    /**
     * Only static members, so no instance is ever made.
     */
    private DeviceDiagnostics() {
    }

    static void setManufacturer(String value) { manufacturer = value; }
    static void setModel(String value) { model = value; }
    static void setDeviceName(String value) { deviceName = value; }
    static void setSerialNumber(String value) { serialNumber = value; }
    static void setFirmwareVersion(String value) { firmwareVersion = value; }
    static void setHardwareVersion(String value) { hardwareVersion = value; }
    static void setSoftwareVersion(String value) { softwareVersion = value; }
    static void setKernelVersion(String value) { kernelVersion = value; }
    static void setLastErrors(String value) { lastErrors = value; }

    /**
     * Null until setModel has run.
     */
    static String getModel() { return model; }
}
