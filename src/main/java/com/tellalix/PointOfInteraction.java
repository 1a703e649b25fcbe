/*
 * Immutable description of the payment device: five strings set once by the constructor and
 * returned as given, none checked for null or format. It is Serializable with serialVersionUID
 * fixed at 1, so stored forms stay readable as long as the fields do not change.
 */
package com.tellalix;

import java.io.Serializable;

/**
 * The payment device, written as the POI element of a request.
 */
public class PointOfInteraction implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_make;
	private final String m_model;
	private final String m_serialNumber;
	private final String m_firmwareName;
	private final String m_firmwareVersion;

	public PointOfInteraction(String make, String model, String serialNumber, String firmwareName, String firmwareVersion) {
		m_make = make;
		m_model = model;
		m_serialNumber = serialNumber;
		m_firmwareName = firmwareName;
		m_firmwareVersion = firmwareVersion;
	}

	public String getMake() {
		return m_make;
	}

	public String getModel() {
		return m_model;
	}

	public String getSerialNumber() {
		return m_serialNumber;
	}

	public String getFirmwareName() {
		return m_firmwareName;
	}

	public String getFirmwareVersion() {
		return m_firmwareVersion;
	}
}
