/*
 * Collects one device entry of the P2PE config: serial numbers, payment-application and firmware
 * versions, and hashed file entries, each of the latter with an optional preferred choice.
 * P2PEConfigParser builds it with device and model, then calls parseEntry with the pull parser on
 * the entry's start tag. parseEntry walks the events and hands each start tag to handleElement,
 * which fills the lists, while the inPaymentApplication and inFirmware flags carry section state
 * between events so a Version lands in the right list. The getters then answer queries, with
 * preferred values taking precedence over the last one listed.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DeviceConfig {
	
	private String device;
	private String model;
	private ArrayList<String> serialNumbers;
	private ArrayList<String> paymentVersions;
	private ArrayList<String> firmwareVersions;
	private ArrayList<ConfigFile2> files;
	/**
	 * File name to version for File elements marked preferred; a later preferred entry for the
	 * same name overwrites an earlier one.
	 */
	private HashMap<String, String> preferredFileVersions;
	private String preferredPaymentVersion;
	private String preferredFirmwareVersion;
	/**
	 * True between the start and end tags of its section; Version elements outside both sections
	 * are dropped.
	 */
	private boolean inPaymentApplication;
	private boolean inFirmware;
	
	@SuppressWarnings("unused")
	private DeviceConfig() {
	}
	
	DeviceConfig(String device, String model) {
		this.device = device;
		this.model = model;
		preferredPaymentVersion = null;
		preferredFirmwareVersion = null;
		serialNumbers = new ArrayList<String>();
		paymentVersions = new ArrayList<String>();
		firmwareVersions = new ArrayList<String>();
		files = new ArrayList<ConfigFile2>();
		preferredFileVersions = new HashMap<String, String>();
	}
	
	/**
	 * Returns false if the parser is not on a PciP2PEConfig tag or reading throws; returns true
	 * once the matching end tag is reached, leaving the parser on it so the caller's next() moves
	 * past the entry.
	 */
	boolean parseEntry(XmlPullParser xpp) {
		
		try {
			int eventType = xpp.getEventType();
			// Section flags are reset so state from an earlier entry cannot leak into this one.
			inPaymentApplication = inFirmware = false;
			if (!xpp.getName().equalsIgnoreCase(ConfigTags.tagConfig))
				return false;
 
			// The first pass sees the entry's own start tag, which handleElement matches to
			// nothing.
			while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase(ConfigTags.tagConfig))) {

				if(eventType == XmlPullParser.START_TAG) {
					handleElement(xpp);
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// End tags of Version and SerialNumber never reach here, because nextText in
					// handleElement already consumed them.
					if (xpp.getName().equalsIgnoreCase(ConfigTags.tagPaymentApplication)) {
						inPaymentApplication = false;
					}
					else if (xpp.getName().equalsIgnoreCase(ConfigTags.tagFirmware)) {
						inFirmware = false;
					}
				}
				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e) {
			return false;
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	String getDevice() {
		return device;
	}
	
	String getModel() {
		return model;
	}
	
	ArrayList<String> getSerialNumbers() {
		return serialNumbers;
	}
	
	ArrayList<String> getPaymentVersions() {
		return paymentVersions;
	}
	
	ArrayList<String> getFirmwareVersions() {
		return firmwareVersions;
	}
	
	/**
	 * Explicitly preferred version first, else the last listed, else null.
	 */
	String getPreferredFirmwareVersion() {
		if (preferredFirmwareVersion != null)
			return preferredFirmwareVersion;
		if (firmwareVersions == null || firmwareVersions.size() == 0)
			return null;
		return firmwareVersions.get(firmwareVersions.size() -1);
	}
	
	/**
	 * Same rule as the firmware lookup, applied to payment-application versions.
	 */
	String getPreferredPaymentVersion() {
		if (preferredPaymentVersion != null)
			return preferredPaymentVersion;
		if (paymentVersions == null || paymentVersions.size() == 0)
			return null;
		return paymentVersions.get(paymentVersions.size() -1);
	}
	
	/**
	 * Maps attribute names to values; an element without attributes gives an empty map.
	 */
	HashMap<String, String> readAttributes(XmlPullParser xpp) {
		
		HashMap<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			result.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		return result;
	}
	
	/**
	 * Called only on start tags. For SerialNumber and Version, nextText reads the content and
	 * leaves the parser on the closing tag.
	 */
	void handleElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		HashMap<String, String> attributes = null;
		if (xpp.getAttributeCount() > 0) {
			attributes = readAttributes(xpp);
		}
		if (xpp.getName().equalsIgnoreCase(ConfigTags.tagSerialNumber)) {
			String number = xpp.nextText();
			serialNumbers.add(number);
		}
		else if (xpp.getName().equalsIgnoreCase(ConfigTags.tagPaymentApplication)) {
			inPaymentApplication = true;
		}
		else if (xpp.getName().equalsIgnoreCase(ConfigTags.tagFirmware)) {
			inFirmware = true;
		}
		else if (xpp.getName().equalsIgnoreCase(ConfigTags.tagVersion)) {
			// preferred is set only by the text true, in any case; any other value or a missing
			// attribute leaves it false.
			boolean preferred = false;
			if (attributes != null && attributes.containsKey(DeviceInfoKeys.preferredAttr)) {
				preferred = attributes.get(DeviceInfoKeys.preferredAttr).equalsIgnoreCase("true");
			}
			String version = xpp.nextText();
			if (inPaymentApplication) {
				paymentVersions.add(version);
				if (preferred) {
					preferredPaymentVersion = version;
				}
			}
			else if (inFirmware) {
				firmwareVersions.add(version);
				if (preferred) {
					preferredFirmwareVersion = version;
				}
			}
		}
		else if (xpp.getName().equalsIgnoreCase(ConfigTags.tagFile)) {	
			// File elements missing any of name, version, hash or hashType are skipped entirely,
			// even if marked preferred.
			if (attributes != null && 
					attributes.containsKey(DeviceInfoKeys.nameAttr) &&
					attributes.containsKey(DeviceInfoKeys.versionAttr) &&
					attributes.containsKey(DeviceInfoKeys.hashAttr) &&
					attributes.containsKey(DeviceInfoKeys.hashTypeAttr)) {
				ConfigFile2 file = new ConfigFile2(attributes.get(DeviceInfoKeys.nameAttr), 
						attributes.get(DeviceInfoKeys.versionAttr), 
						attributes.get(DeviceInfoKeys.hashAttr), 
						attributes.get(DeviceInfoKeys.hashTypeAttr));
				files.add(file);
				if (attributes.containsKey(DeviceInfoKeys.preferredAttr) && 
						attributes.get(DeviceInfoKeys.preferredAttr).equalsIgnoreCase("true")) {
					preferredFileVersions.put(attributes.get(DeviceInfoKeys.nameAttr), 
							attributes.get(DeviceInfoKeys.versionAttr));
				}
			}
		}
	}
	
	/**
	 * A preferred version wins. Otherwise the last listed version is returned, and with no match
	 * null is returned.
	 */
	String getFileVersion(String fileName) {

		if (preferredFileVersions.containsKey(fileName)) {
			return preferredFileVersions.get(fileName);
		}
		ArrayList<String> versions = new ArrayList<String>();
		for (ConfigFile2 file : files) {
			if (file.getName().equalsIgnoreCase(fileName)) {
				versions.add(file.getVersion());
			}
		}
		if (versions.size() == 0)
			return null;
		if (versions.size() == 1)
			return versions.get(0);
		return versions.get(versions.size() - 1);
	}
	
	/**
	 * Returns null when no files were parsed, but an empty list when files exist and none has the
	 * hash type.
	 */
	ArrayList<String> getFileNamesByHashType(String hashType) {
		
		if (files.size() == 0)
			return null;
		
		ArrayList<String> result = new ArrayList<String>();
		for (ConfigFile2 file : files) {
			if (file.getHashType().equalsIgnoreCase(hashType)) {
				result.add(file.getName());
			}
		}
		return result;
	}
	
	/**
	 * Collects entries whose name matches, ignoring case, in parse order; returns null when no
	 * files were parsed.
	 */
	ArrayList<ConfigFile2> getFilesNamed(String fileName, String hashType) {
		
		if (files.size() == 0)
			return null;
		
		ArrayList<ConfigFile2> result = new ArrayList<ConfigFile2>();
		for (ConfigFile2 file : files) {
			if (file.getName().equalsIgnoreCase(fileName)) {
				result.add(file);
			}
		}
		return result;
	}
	
	/**
	 * Keeps the given names whose file entry has the hash type, ordered by the config's file list,
	 * with a name added once per matching pair. Example: files a (sha) and b (md5) with input [B,
	 * A] and type sha gives [A]. Returns null if either list is empty.
	 */
	ArrayList<String> filterFileNames(ArrayList<String> fileNames, String hashType) {
	
		if (fileNames.size() == 0 || files.size() == 0)
			return null;
		
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> selected = getFileNamesByHashType(hashType);
		for (String name : selected) {
			for (String line : fileNames) {
				if (line.equalsIgnoreCase(name)) {
					names.add(line);
				}
			}
		}
		return names;
	}
	
}
