/*
 * Mutable holder pairing a DeviceStatus with an active flag and a message; the setters store
 * values as given, and the fields start null, false and null.
 */
package com.tellalix.chipdnamobile;

class DeviceStatusHolder {

	private DeviceStatus status;
	private boolean active;
	private String message;

	public DeviceStatus getStatus() {
		return status;
	}

	public void setStatus(DeviceStatus status) {
		this.status = status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
