/*
 * Reports P2PE device events (unknown device, security failure, firmware change, encryption
 * failure) to the server as Event requests. It is a process-wide singleton: initialise must run
 * before getInstance, and calling it again swaps in new properties. Each report method builds a
 * list of extended properties, and buildRequest wraps them with terminal and key data from the
 * properties. queueEvent then serialises the request, sends it on a new thread and stores it in
 * the offline queue only when the send fails with a server communication error.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.Request;
import com.tellalix.RequestType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class P2PEEventsManager {

	/**
	 * Checked and set under the class lock in isInitialised and initialise.
	 */
	private static P2PEEventsManager instance;
	private ChipDnaMobileProperties properties;

	static final String dateFormat = "yyyyMMddHHmmss";
	
	/**
	 * Extended property keys sent with events; which ones appear depends on the report method.
	 */
	private class EventKeys {
		static final String eventId = "event-id";
		static final String eventDateTime = "event-dt";
		static final String eventDevice = "event-device";
		static final String eventContext = "event-context";
		static final String eventVersion = "event-version";
		static final String eventVersionExpected = "event-version-expected";
		static final String eventError = "event-error";
		static final String eventConfigurationType = "event-configuration-type";
		static final String eventFirmwareType = "event-firmware-type";
		
	}

	/**
	 * Throws IllegalStateException until initialise has run.
	 */
	public static P2PEEventsManager getInstance() {
		if (!isInitialised()) {
			throw new IllegalStateException("P2PE Events Manager has not been initialised");
		}
		return instance;
	}

	public static boolean isInitialised() {
		synchronized (P2PEEventsManager.class) {
			return instance != null;
		}
	}

	/**
	 * The first call creates the instance; later calls keep it and replace its properties, which
	 * later reports then read.
	 */
	public static void initialise(ChipDnaMobileProperties properties) {
		synchronized (P2PEEventsManager.class) {
			if (instance == null) {
				instance = new P2PEEventsManager(properties);
			}
			else {
				instance.properties = properties;
			}
		}
	}

	private P2PEEventsManager() {
	}

	private P2PEEventsManager(ChipDnaMobileProperties properties) {
		this.properties = properties;
	}
	
	/**
	 * Uses the default time zone, unlike the UTC stamp stored on queued entries; Locale.US keeps the
	 * digits ASCII.
	 */
	static String currentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		Date date = new Date();
		return sdf.format(date);
	}
	
	/**
	 * Make and model from getPoiInformation joined by a hyphen: make A and model B give A-B.
	 */
	private String getDeviceDescription() {
		return String.format("%s-%s",
			properties.getPoiInformation().getMake(),
			properties.getPoiInformation().getModel()
			);
	}
	
	/**
	 * Returns at once; sending happens on a background thread, so callers never wait for or see
	 * send errors.
	 */
	private void queueEvent(Request request) {
		
		final CardEaseXmlProcessor processor = new CardEaseXmlProcessor(properties);
		String requestXml = processor.toRequestXml(request);
		final OfflineQueueEntry entry = new OfflineQueueEntry();
		// The stamp uses the UTC form that DateUtils2.parseUtc reads, in case the entry is stored
		// in the offline queue.
		entry.setDateAndTime(DateUtils2.formatUtc(new Date()));
		entry.setUserReference(requestXml);
		// Marked Pending and DeviceEvent, the state and type it keeps if it is stored below.
		entry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
		entry.setRequestType(OfflineRequest.OfflineRequestType.DeviceEvent);
		entry.setResponseCode(properties.getServerUrl());
		entry.setRetryCount(properties.getServerTimeout());
		Thread t = new Thread() {
			@Override
			public void run() {
				RequestResponse response = processor.sendQueuedEntry(entry);
				// Only a ServerCommunicationError stores the entry for a later resend; other
				// errors drop the event, and a failed insert is only printed.
				if (response.getErrorCodes().size() > 0) {
					for (AbstractChipDnaMobileErrorCode error : response.getErrorCodes()) {
						if (error == TransactionErrorCode.ServerCommunicationError) {
							PropertyStore store = PropertyStore.getInstance(); 
							try {
								store.insertOfflineQueueEntry(entry);
							}
							catch (ChipDnaMobileException e) {
								e.printStackTrace();
							}
						}			
					}
				}
			}
		};
		t.start();
	}
	
	/**
	 * Software name and version come from static ChipDnaMobileProperties values; terminal id and
	 * transaction key come from the current instance's properties.
	 */
	private Request buildRequest(ArrayList<ExtendedProperty> eventProperties) {
		
		Request result = new Request();
		result.setSoftwareName(ChipDnaMobileProperties.getApplicationName());
		result.setSoftwareVersion(ChipDnaMobileProperties.getVersion());
		result.setTerminalID(properties.getCardEaseTerminalId());
		result.setTransactionKey(properties.getTransactionKey());
		result.setExtendedProperties(eventProperties);
		result.setRequestType(RequestType.Event);
		return result;
	}
	
	/**
	 * Values for the event-id property, one per report method.
	 */
	private class EventTypes {
		static final String unknownDevice = "device_unknown";
		static final String securityFailure = "device_security_failure";
		static final String firmwareChange = "device_firmware_change";
		static final String encryptionFailure = "device_encryption_failure";
	}

	/**
	 * Unlike the other reports, the device property is the caller's location text rather than make
	 * and model, and no version data is sent.
	 */
	void reportUnknownDevice(String location) {
		
		ArrayList<ExtendedProperty> eventProperties = new ArrayList<ExtendedProperty>();
		eventProperties.add(new ExtendedProperty(EventKeys.eventId, EventTypes.unknownDevice));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDateTime, 
				currentTimestamp()));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDevice, location));
		Request request = buildRequest(eventProperties);
		queueEvent(request);
	}
	
	/**
	 * Property order: id, timestamp, configuration type, version found, version expected, device.
	 */
	void reportSecurityFailure(String configurationType, String version, String versionExpected) {
		
		ArrayList<ExtendedProperty> eventProperties = new ArrayList<ExtendedProperty>();
		eventProperties.add(new ExtendedProperty(EventKeys.eventId, EventTypes.securityFailure));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDateTime, 
				currentTimestamp()));
		eventProperties.add(new ExtendedProperty(EventKeys.eventConfigurationType, configurationType));
		eventProperties.add(new ExtendedProperty(EventKeys.eventVersion, version));
		eventProperties.add(new ExtendedProperty(EventKeys.eventVersionExpected, versionExpected));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDevice, getDeviceDescription()));
		Request request = buildRequest(eventProperties);
		queueEvent(request);
	}
	
	/**
	 * Same shape as the security failure report, with firmware type in place of configuration
	 * type.
	 */
	void reportFirmwareChange(String firmwareType, String version, String versionExpected) {
		
		ArrayList<ExtendedProperty> eventProperties = new ArrayList<ExtendedProperty>();
		eventProperties.add(new ExtendedProperty(EventKeys.eventId, EventTypes.firmwareChange));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDateTime, 
				currentTimestamp()));
		eventProperties.add(new ExtendedProperty(EventKeys.eventFirmwareType, firmwareType));
		eventProperties.add(new ExtendedProperty(EventKeys.eventVersion, version));
		eventProperties.add(new ExtendedProperty(EventKeys.eventVersionExpected, versionExpected));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDevice, getDeviceDescription()));
		Request request = buildRequest(eventProperties);
		queueEvent(request);
	}
	
	/**
	 * Sends the caller's description as the error property.
	 */
	void reportEncryptionFailure(String description) {
		
		ArrayList<ExtendedProperty> eventProperties = new ArrayList<ExtendedProperty>();
		eventProperties.add(new ExtendedProperty(EventKeys.eventId, EventTypes.encryptionFailure));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDateTime, 
				currentTimestamp()));
		eventProperties.add(new ExtendedProperty(EventKeys.eventError, description));
		eventProperties.add(new ExtendedProperty(EventKeys.eventDevice, getDeviceDescription()));
		Request request = buildRequest(eventProperties);
		queueEvent(request);
	}
	
}
