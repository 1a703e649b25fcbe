package com.tellalix.chipdnamobile;

/**
 * Domain object to store the details of an error code from an operating payment
 * device.
 */
public class PaymentDeviceErrorCode extends AbstractChipDnaMobileErrorCode {

	/* ERROR CODES GROUPED BY DOMAIN AREA */
	
	/* Domain: Payment Device */
	/**
	 * The configured payment device is not paired.
	 */
	public static final PaymentDeviceErrorCode DeviceNotPaired = 
			new PaymentDeviceErrorCode("DeviceNotPaired");
	/**
	 * The device does not support bluetooth, so a mobile payment device will
	 * not be able to connect.
	 */
	public static final PaymentDeviceErrorCode BluetoothNotSupported = 
			new PaymentDeviceErrorCode("BluetoothNotSupported");
	/**
	 * Bluetooth is not enabled, so a mobile payment device will not be able to
	 * connect.
	 */
	public static final PaymentDeviceErrorCode BluetoothNotEnabled = 
			new PaymentDeviceErrorCode("BluetoothNotEnabled");
	/**
	 * The connection to the payment device was unsuccessful, or the underlying
	 * device was not recognised.
	 */
	public static final PaymentDeviceErrorCode ConnectionFailed = 
			new PaymentDeviceErrorCode("ConnectionFailed");
	/**
	 * No payment device was selected during user configuration of the payment
	 * device.
	 */
	public static final PaymentDeviceErrorCode NoDeviceSelected = 
			new PaymentDeviceErrorCode("NoDeviceSelected");
	/**
	 * The underlying payment device was not in a state suitable for executing
	 * a request.
	 */
	public static final PaymentDeviceErrorCode InvalidState = 
			new PaymentDeviceErrorCode("InvalidState");
	/**
	 * A request was made to a payment device that does not support this type of
	 * request.
	 */
	public static final PaymentDeviceErrorCode UnsupportedCommand = 
			new PaymentDeviceErrorCode("UnsupportedCommand");
	/**
	 * The text to be displayed on the customer display was too long.
	 */
	public static final PaymentDeviceErrorCode DisplayTextTooLong = 
			new PaymentDeviceErrorCode("DisplayTextTooLong");
	/**
	 * A missing mandatory field on a display request.
	 */
	public static final PaymentDeviceErrorCode DisplayTextMissing = 
			new PaymentDeviceErrorCode("DisplayTextMissing");
	/**
	 * The text field on a display request was of incorrect format.
	 */
	public static final PaymentDeviceErrorCode DisplayTextFormatInvalid = 
			new PaymentDeviceErrorCode("DisplayTextFormatInvalid");
	/**
	 * An invalid time value on a display request.
	 */
	public static final PaymentDeviceErrorCode DisplayTimeInvalid = 
			new PaymentDeviceErrorCode("DisplayTimeInvalid");
	/**
	 * Unable to start get card details operation.
	 */
	public static final PaymentDeviceErrorCode UnableToStartGetCardDetails =
			new PaymentDeviceErrorCode("UnableToStartGetCardDetails");
	/**
	 * Unknown Payment Device Errors are mapped to this error code.
	 */
	public static final PaymentDeviceErrorCode Unmapped = 
			new PaymentDeviceErrorCode("Unmapped");

	/**
	 * A generic device error.
	 */
	public static final PaymentDeviceErrorCode General = 
			new PaymentDeviceErrorCode("General");
	/**
	 * A device response with invalid command or mode.
	 */
	public static final PaymentDeviceErrorCode InvalidCommandOrMode = 
			new PaymentDeviceErrorCode("InvalidCommandOrMode");
	/**
	 * Indicates an invalid parameter value in the command.
	 */
	public static final PaymentDeviceErrorCode InvalidParameter = 
			new PaymentDeviceErrorCode("InvalidParameter");
	/**
	 * Invalid address.
	 */
	public static final PaymentDeviceErrorCode InvalidAddress = 
			new PaymentDeviceErrorCode("InvalidAddress");
	/**
	 * Invalid value.
	 */
	public static final PaymentDeviceErrorCode InvalidValue = 
			new PaymentDeviceErrorCode("InvalidValue");
	/**
	 * Invalid length.
	 */
	public static final PaymentDeviceErrorCode InvalidLength = 
			new PaymentDeviceErrorCode("InvalidLength");
	/**
	 * Unauthorised command or mode.
	 */
	public static final PaymentDeviceErrorCode UnauthorisedCommandOrMode = 
			new PaymentDeviceErrorCode("UnauthorisedCommandOrMode");
	/**
	 * Data missing.
	 */
	public static final PaymentDeviceErrorCode DataMissing = 
			new PaymentDeviceErrorCode("DataMissing");
	/**
	 * Time out.
	 */
	public static final PaymentDeviceErrorCode TimeOut = 
			new PaymentDeviceErrorCode("TimeOut");
	/**
	 * The key ID is invalid.
	 */
	public static final PaymentDeviceErrorCode InvalidKeyID = 
			new PaymentDeviceErrorCode("InvalidKeyID");
	/**
	 * The key attribute is invalid.
	 */
	public static final PaymentDeviceErrorCode InvalidKeyAttribute = 
			new PaymentDeviceErrorCode("InvalidKeyAttribute");
	/**
	 * Invalid device.
	 */
	public static final PaymentDeviceErrorCode InvalidDevice = 
			new PaymentDeviceErrorCode("InvalidDevice");
	/**
	 * Invalid firmware version.
	 */
	public static final PaymentDeviceErrorCode UnsupportedFirmwareVersion = 
			new PaymentDeviceErrorCode("UnsupportedFirmwareVersion");
	/**
	 * PIN limit was reached.
	 */
	public static final PaymentDeviceErrorCode PinLimit = 
			new PaymentDeviceErrorCode("PinLimit");
	/**
	 * Flash error.
	 */
	public static final PaymentDeviceErrorCode FlashError = 
			new PaymentDeviceErrorCode("FlashError");
	/**
	 * Hardware error.
	 */
	public static final PaymentDeviceErrorCode HardwareError = 
			new PaymentDeviceErrorCode("HardwareError");
	/**
	 * Invalid checksum.
	 */
	public static final PaymentDeviceErrorCode InvalidChecksum = 
			new PaymentDeviceErrorCode("InvalidChecksum");
	/**
	 * Action cancelled.
	 */
	public static final PaymentDeviceErrorCode ActionCancelled = 
			new PaymentDeviceErrorCode("ActionCancelled");
	/**
	 * The digital signature is invalid.
	 */
	public static final PaymentDeviceErrorCode InvalidSignature = 
			new PaymentDeviceErrorCode("InvalidSignature");
	/**
	 * The header of a secured message is invalid.
	 */
	public static final PaymentDeviceErrorCode InvalidHeader = 
			new PaymentDeviceErrorCode("InvalidHeader");
	/**
	 * The password is invalid.
	 */
	public static final PaymentDeviceErrorCode InvalidPassword = 
			new PaymentDeviceErrorCode("InvalidPassword");
	/**
	 * The format of a key is invalid.
	 */
	public static final PaymentDeviceErrorCode InvalidKeyFormat = 
			new PaymentDeviceErrorCode("InvalidKeyFormat");
	/**
	 * SCR hardware error.
	 */
	public static final PaymentDeviceErrorCode SCRHardwareError = 
			new PaymentDeviceErrorCode("SCRHardwareError");
	/**
	 * HAL hardware error.
	 */
	public static final PaymentDeviceErrorCode HALHardwareError = 
			new PaymentDeviceErrorCode("HALHardwareError");
	/**
	 * Invalid key data received.
	 */
	public static final PaymentDeviceErrorCode InvalidKeyData = 
			new PaymentDeviceErrorCode("InvalidKeyData");
	/**
	 * Invalid PIN data received.
	 */
	public static final PaymentDeviceErrorCode InvalidPinData = 
			new PaymentDeviceErrorCode("InvalidPinData");
	/**
	 * Invalid reminder data received.
	 */
	public static final PaymentDeviceErrorCode InvalidReminderData = 
			new PaymentDeviceErrorCode("InvalidReminderData");
	/**
	 * Initialisation error.
	 */
	public static final PaymentDeviceErrorCode InitError = 
			new PaymentDeviceErrorCode("InitError");
	/**
	 * Limit error.
	 */
	public static final PaymentDeviceErrorCode LimitError = 
			new PaymentDeviceErrorCode("LimitError");
	/**
	 * A device response with invalid command sequence.
	 */
	public static final PaymentDeviceErrorCode InvalidCommandSequence = 
			new PaymentDeviceErrorCode("InvalidCommandSequence");
	/**
	 * A device response with action not permitted.
	 */
	public static final PaymentDeviceErrorCode ActionNotPermitted = 
			new PaymentDeviceErrorCode("ActionNotPermitted");
	/**
	 * A device response with TMK key not loaded.
	 */
	public static final PaymentDeviceErrorCode TMKNotLoaded = 
			new PaymentDeviceErrorCode("TMKNotLoaded");
	/**
	 * A device response with invalid KEK.
	 */
	public static final PaymentDeviceErrorCode InvalidKEK = 
			new PaymentDeviceErrorCode("InvalidKEK");
	/**
	 * A device response with duplicated key.
	 */
	public static final PaymentDeviceErrorCode DuplicatedKey = 
			new PaymentDeviceErrorCode("DuplicatedKey");
	/**
	 * A device response with a general error with keyboard handling.
	 */
	public static final PaymentDeviceErrorCode GeneralKeyboardError = 
			new PaymentDeviceErrorCode("GeneralKeyboardError");
	/**
	 * A device response with keyboard not calibrated.
	 */
	public static final PaymentDeviceErrorCode KeyboardNotCalibrated = 
			new PaymentDeviceErrorCode("KeyboardNotCalibrated");
	/**
	 * A device response with a keyboard bug detected.
	 */
	public static final PaymentDeviceErrorCode KeyboardBugDetected = 
			new PaymentDeviceErrorCode("KeyboardBugDetected");
	/**
	 * A device response when the device is busy.
	 */
	public static final PaymentDeviceErrorCode DeviceBusy = 
			new PaymentDeviceErrorCode("DeviceBusy");
	/**
	 * A device response with tampered mode active.
	 */
	public static final PaymentDeviceErrorCode TamperedModeActive = 
			new PaymentDeviceErrorCode("TamperedModeActive");
	/**
	 * A device response with an encrypted header error.
	 */
	public static final PaymentDeviceErrorCode EncryptedHeaderError = 
			new PaymentDeviceErrorCode("EncryptedHeaderError");
	/**
	 * A device response when the accept button was pressed.
	 */
	public static final PaymentDeviceErrorCode AcceptedButtonPressed = 
			new PaymentDeviceErrorCode("AcceptedButtonPressed");
	/**
	 * A device response when the device is running out of memory.
	 */
	public static final PaymentDeviceErrorCode PINPadOutOfMemory = 
			new PaymentDeviceErrorCode("PINPadOutOfMemory");

	/* Domain: Contactless and card entry */
	static final PaymentDeviceErrorCode ContactlessCardInserted = 
			new PaymentDeviceErrorCode("ContactlessCardInserted");
	/**
	 * Package-private, unlike the documented codes above, so only code inside this package can
	 * refer to these contactless and card-entry codes.
	 */
	static final PaymentDeviceErrorCode ContactlessCardSwipped = 
			new PaymentDeviceErrorCode("ContactlessCardSwipped");
	/**
	 * Each constant is a separate instance built from its own string, so identity comparison only
	 * matches the same constant.
	 */
	static final PaymentDeviceErrorCode ContactlessTryAnotherCard = 
			new PaymentDeviceErrorCode("ContactlessTryAnotherCard");
	/**
	 * The string passed to the constructor is the name this code carries; keep it equal to the
	 * field name so the two stay easy to match.
	 */
	static final PaymentDeviceErrorCode ContactlessTryAnotherInterface = 
			new PaymentDeviceErrorCode("ContactlessTryAnotherInterface");
	/**
	 * Adding a code means adding a new static instance here; there is no registry in this class
	 * that lists them.
	 */
	static final PaymentDeviceErrorCode ContactlessTryAgain = 
			new PaymentDeviceErrorCode("ContactlessTryAgain");
	/**
	 * Grouped with the contactless codes although the name refers to EMV fallback; it is
	 * package-private like its neighbours.
	 */
	static final PaymentDeviceErrorCode EMVFallback = 
			new PaymentDeviceErrorCode("EMVFallback");
	
	/* Domain: Printing */
	static final PaymentDeviceErrorCode DevicePrinterNotSupported = 
			new PaymentDeviceErrorCode("DevicePrinterNotSupported");
	/**
	 * Printing codes are package-private, so only callers in this package can refer to them by
	 * name.
	 */
	static final PaymentDeviceErrorCode PrinterPaperEmpty = 
		new PaymentDeviceErrorCode("PrinterPaperEmpty");
	/**
	 * Continuation indentation differs from the other groups but the declaration is the same form.
	 */
	static final PaymentDeviceErrorCode PrinterOverheat = 
		new PaymentDeviceErrorCode("PrinterOverheat");
	/**
	 * Package-private like the other printing codes.
	 */
	static final PaymentDeviceErrorCode PrinterError = 
		new PaymentDeviceErrorCode("PrinterError");
	
	/* Domain: PinPad Payment Device */		
	static final PaymentDeviceErrorCode PinPadInternalModuleError =
			new PaymentDeviceErrorCode("PinPadInternalModuleError");
	/**
	 * PinPad codes are package-private and follow the same one-string construction as every other
	 * code.
	 */
	static final PaymentDeviceErrorCode PinPadIncorrectP2PEStatus =
			new PaymentDeviceErrorCode("PinPadIncorrectP2PEStatus");
	/**
	 * Package-private, like the other PinPad codes.
	 */
	static final PaymentDeviceErrorCode PinPadEncryptionError =
			new PaymentDeviceErrorCode("PinPadEncryptionError");
	/**
	 * Package-private, like the other PinPad codes.
	 */
	static final PaymentDeviceErrorCode PinPadResponseInvalid =
			new PaymentDeviceErrorCode("PinPadResponseInvalid");
	

	/* CONSTRUCTOR */

	PaymentDeviceErrorCode(String errorString) {
		// The error string is handed to the shared base class, which holds it for every error code
		// type.
		super(errorString);
	}
}
