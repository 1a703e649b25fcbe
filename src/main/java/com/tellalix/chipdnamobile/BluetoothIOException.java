/*
 * Marks a port communications failure as a Bluetooth one; one constructor passes an existing
 * PortCommsIOException to its superclass, and the other takes no arguments.
 */
package com.tellalix.chipdnamobile;

/**
 * Custom IO exception class
 */
class BluetoothIOException extends PortCommsIOException {
	private static final long serialVersionUID = 1216872435580762551L;

	public BluetoothIOException() {
	}
	
	public BluetoothIOException(PortCommsIOException ex) {
		super(ex);
	}
}
