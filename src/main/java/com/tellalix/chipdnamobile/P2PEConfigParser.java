/*
 * Parses a P2PE configuration XML string into one DeviceConfig per PciP2PEConfig element that
 * carries both device and model attributes, then answers per-device lookups. parse is the only way
 * to get an instance and yields null if the XML cannot be read or any entry fails to parse. Each
 * lookup finds the entry by device and model, ignoring case, and delegates to it, returning null
 * for an unknown device.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class P2PEConfigParser {

	/**
	 * Filled by parseXml in document order; findEntry takes the first match, so a repeated device
	 * and model pair is shadowed.
	 */
	ArrayList<DeviceConfig> entries = new ArrayList<DeviceConfig>();
	
	private P2PEConfigParser() {
	}
	
	static P2PEConfigParser parse(String config) {
		
		P2PEConfigParser result = new P2PEConfigParser();
		if (!result.parseXml(config)) {
			result = null;
		}
		return result;
	}
	
	boolean parseXml(String data) {
		
		try {
			entries = new ArrayList<DeviceConfig>();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness getName returns local names, so prefixed tags still match
			// the plain tag constants.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(data));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if (name.equalsIgnoreCase(ConfigTags.tagConfig)) {
						HashMap<String, String> attributes = readAttributes(xpp);
						// Entries missing device or model are skipped; their child elements are
						// then passed over by this loop, which reacts only to PciP2PEConfig start
						// tags.
						String device = null, model = null;
						if (attributes.get(DeviceInfoKeys.deviceAttr) != null) {
							device = attributes.get(DeviceInfoKeys.deviceAttr);
						}
						if (attributes.get(DeviceInfoKeys.modelAttr) != null) {
							model = attributes.get(DeviceInfoKeys.modelAttr);
						}
						if (device != null && model != null) {

							DeviceConfig config = new DeviceConfig(device, model);
							// parseEntry stops on the entry's end tag, so the next() below resumes
							// after it; one bad entry fails the whole parse.
							if (!config.parseEntry(xpp))
								return false;
							entries.add(config);
						}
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
	
	HashMap<String, String> readAttributes(XmlPullParser xpp) {
		
		HashMap<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			result.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		return result;
	}
	
	private DeviceConfig findEntry(String device, String model) {
		
		for (DeviceConfig entry : entries) {
			if (entry.getDevice().equalsIgnoreCase(device) &&
				entry.getModel().equalsIgnoreCase(model)) {
				return entry;
			}
		}
		return null;
	}
	
	ArrayList<String> getSerialNumbers(String device, String model) {
		DeviceConfig config = findEntry(device, model);
		if (config == null)
			return null;
		return config.getSerialNumbers();
	}
	
	/**
	 * A device with no payment versions gives null rather than an empty list.
	 */
	ArrayList<String> getPaymentVersions(String device, String model) {
		DeviceConfig config = findEntry(device, model);
		if (config == null || 
				config.getPaymentVersions() == null ||
				config.getPaymentVersions().size() == 0)
			return null;
		return config.getPaymentVersions();
	}
	
	ArrayList<String> getFirmwareVersions(String device, String model) {
		DeviceConfig config = findEntry(device, model);
		if (config == null ||
				config.getFirmwareVersions() == null ||
				config.getFirmwareVersions().size() == 0)
			return null;
		return config.getFirmwareVersions();
	}
	
	/**
	 * Null when the device has no firmware versions; otherwise the preferred one or the last
	 * listed.
	 */
	String getPreferredFirmwareVersion(String device, String model) {
		
		DeviceConfig config = findEntry(device, model);
		if (config == null ||
				config.getFirmwareVersions() == null ||
				config.getFirmwareVersions().size() == 0)
			return null;
		return config.getPreferredFirmwareVersion();
	}
	
	String getPreferredPaymentVersion(String device, String model) {
		
		DeviceConfig config = findEntry(device, model);
		if (config == null ||
				config.getPaymentVersions() == null ||
				config.getPaymentVersions().size() == 0) {
			return null;
		}
		return config.getPreferredPaymentVersion();
	}
	
	/**
	 * Returns null if the device is unknown or no file has that name.
	 */
	String getFileVersion(String device, String model, String fileName) {
		
		DeviceConfig config = findEntry(device, model);
		if (config == null)
			return null;
		return config.getFileVersion(fileName);
	}
	
	/**
	 * Returns the device's file entries with that name; null if the device is unknown or it has no
	 * files.
	 */
	ArrayList<ConfigFile2> getFileEntries(String device, String model, String hashType, String fileName) {
		
		DeviceConfig config = findEntry(device, model);
		if (config == null)
			return null;
		return config.getFilesNamed(fileName, hashType);
	}
	
	/**
	 * Reduces the given files to their names and keeps those the device lists with the hash type;
	 * null for an unknown device, an empty input or a device without files.
	 */
	ArrayList<String> filterFileNames(String device, String model, String hashType, ArrayList<ConfigFile2> files) {
		
		DeviceConfig config = findEntry(device, model);
		if (config == null)
			return null;

		ArrayList<String> lines = new ArrayList<String>();
		for (ConfigFile2 file : files) {
			lines.add(file.getName());
		}
		return config.filterFileNames(lines, hashType);
	}
}
