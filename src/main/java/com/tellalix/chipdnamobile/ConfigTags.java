/*
 * Element names the P2PE config parsers match, ignoring case; each PciP2PEConfig element holds one
 * device's entry.
 */
package com.tellalix.chipdnamobile;

class ConfigTags {

	final static String tagConfig = "PciP2PEConfig";
	final static String tagSerialNumber = "SerialNumber";
	final static String tagVersion = "Version";
	final static String tagFile = "File";
	final static String tagPaymentApplication = "PaymentApplication";
	final static String tagFirmware = "Firmware";
}
