/*
 * Attribute names read from config elements: device and model on each PciP2PEConfig, the rest on
 * File and Version elements.
 */
package com.tellalix.chipdnamobile;

class DeviceInfoKeys {

	final static String deviceAttr = "device";
	final static String modelAttr = "model";
	final static String nameAttr = "name";
	final static String versionAttr = "version";
	final static String hashAttr = "hash";
	final static String hashTypeAttr = "hashType";
	final static String preferredAttr = "preferred";
}
