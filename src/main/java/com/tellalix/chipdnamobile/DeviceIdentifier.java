/*
 * Classifies payment devices by the prefix of their identifier string and USB devices by vendor
 * ID; isKnownDevice accepts an identifier matching any of the three prefix checks.
 */
package com.tellalix.chipdnamobile;

import android.hardware.usb.UsbDevice;

class DeviceIdentifier {
	static boolean isKnownDevice(final String deviceId) {
		return isMiura(deviceId) || isDbp(deviceId) || isChb(deviceId);
	}
	
	static boolean isMiura(final String deviceId) {
		// Each prefix check rejects null and empty identifiers before calling startsWith.
		return deviceId != null && deviceId.length() > 0 && (deviceId.startsWith("Miura") || deviceId.startsWith("WorldPay-A"));
	}
	
	static boolean isChipDnaUsb(final UsbDevice usbDevice) {
		return usbDevice.getVendorId() == 0x0525;
	}
	
	static boolean isDbp(final String deviceId) {
		return deviceId != null && deviceId.length() > 0 && deviceId.startsWith("DBP0");
	}

	static boolean isChb(final String deviceId) {
		return deviceId != null && deviceId.length() > 0 && (deviceId.startsWith("CHB20") || deviceId.startsWith("CHB22"));
	}
}
