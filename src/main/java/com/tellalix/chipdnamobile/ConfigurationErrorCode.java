/*
 * Defines a closed, named set of configuration error values as public static final instances of
 * this class. Each instance is built by the package-private constructor from a string spelled
 * exactly like its own field name, and that string goes straight to the superclass. Callers pick a
 * code by field, such as ConfigurationErrorCode.DeviceBusy, and do not build new ones. Java runs
 * the field initializers once, in declaration order, when the class is first initialized, so code
 * outside the class never sees an unset constant. Blank lines split the fields into runs, and
 * later comments describe those runs only by their naming patterns.
 */
package com.tellalix.chipdnamobile;

/**
 * The class is not final, but its only constructor is package-private. So only code in
 * com.tellalix.chipdnamobile can create instances or subclasses, and code in any other package can
 * only use the constants declared here.
 */
public class ConfigurationErrorCode extends AbstractChipDnaMobileErrorCode 
{
	/**
	 * Java serialization compares this fixed stream identifier when instances are serialized and
	 * read back. If it changes, data written with the old value fails to deserialize with
	 * InvalidClassException, so leave it alone unless that break is intended.
	 */
	private static final long serialVersionUID = -5954427703097523738L;
	
	/**
	 * This run goes down to P2PEImportInternalError and mixes general codes with a family that
	 * starts with P2PE. Each argument repeats its field name character for character, and a new
	 * constant should keep that rule so the field and its string still match.
	 */
	public static final ConfigurationErrorCode FailedLoadingIncompatiblePinPadSoftware = new ConfigurationErrorCode("FailedLoadingIncompatiblePinPadSoftware");	
	/**
	 * Like every constant here, this is a separate object made by its own constructor call.
	 * Comparing a received code against this field by reference matches only this exact instance.
	 */
	public static final ConfigurationErrorCode ConnectionClosed = new ConfigurationErrorCode("ConnectionClosed");
	public static final ConfigurationErrorCode CheckNotComplete = new ConfigurationErrorCode("CheckNotComplete");
	public static final ConfigurationErrorCode IncompatibleOSWithAppMode = new ConfigurationErrorCode("IncompatibleOSWithAppMode");
	public static final ConfigurationErrorCode CommunicationsFailed = new ConfigurationErrorCode("CommunicationsFailed");
	public static final ConfigurationErrorCode KeysNotLoaded = new ConfigurationErrorCode("KeysNotLoaded");
	/**
	 * Each code in this run is independent. The class has no ordering, grouping or numeric value
	 * of its own, so any link between neighbouring codes exists only in their names.
	 */
	public static final ConfigurationErrorCode IncompatibleDeviceConfiguration = new ConfigurationErrorCode("IncompatibleDeviceConfiguration");
	public static final ConfigurationErrorCode DeviceRebooting = new ConfigurationErrorCode("DeviceRebooting");
	public static final ConfigurationErrorCode P2PEFailedToReadRKIFiles = new ConfigurationErrorCode("P2PEFailedToReadRKIFiles");
	public static final ConfigurationErrorCode P2PEFailedToGetHSMFiles = new ConfigurationErrorCode("P2PEFailedToGetHSMFiles");
	/**
	 * P2PEStatus is its own value, apart from the P2PEStatus-prefixed codes after it. This class
	 * has nothing that treats P2PEStatusRootCertificate as a kind of P2PEStatus, so a check
	 * against the general code does not match the specific ones.
	 */
	public static final ConfigurationErrorCode P2PEStatus = new ConfigurationErrorCode("P2PEStatus");
	public static final ConfigurationErrorCode P2PEStatusRootCertificate = new ConfigurationErrorCode("P2PEStatusRootCertificate");
	public static final ConfigurationErrorCode P2PEStatusProductCertificate = new ConfigurationErrorCode("P2PEStatusProductCertificate");
	public static final ConfigurationErrorCode P2PEStatusTerminalCertificate = new ConfigurationErrorCode("P2PEStatusTerminalCertificate");
	public static final ConfigurationErrorCode P2PEStatusKeySigningKey = new ConfigurationErrorCode("P2PEStatusKeySigningKey");
	public static final ConfigurationErrorCode P2PEStatusInternalError = new ConfigurationErrorCode("P2PEStatusInternalError");
	/**
	 * P2PEInitialise stands apart from the P2PEInitialise-prefixed codes that follow, just as
	 * P2PEStatus does above. Code that wants every initialise failure has to list each constant it
	 * cares about.
	 */
	public static final ConfigurationErrorCode P2PEInitialise = new ConfigurationErrorCode("P2PEInitialise");
	public static final ConfigurationErrorCode P2PEInitialiseSystemFileOrCertificateMissing = new ConfigurationErrorCode("P2PEInitialiseSystemFileOrCertificateMissing");
	/**
	 * Here and in the P2PEImport family, several codes differ only in their prefix, such as
	 * P2PEInitialiseFailedToLoadRSAKey and P2PEImportFailedToLoadRSAKey. They are separate values
	 * with separate strings, so choose the one for the stage that failed.
	 */
	public static final ConfigurationErrorCode P2PEInitialiseFailedToGenerateRSAKey = new ConfigurationErrorCode("P2PEInitialiseFailedToGenerateRSAKey");
	public static final ConfigurationErrorCode P2PEInitialiseFailedToLoadRSAKey = new ConfigurationErrorCode("P2PEInitialiseFailedToLoadRSAKey");
	public static final ConfigurationErrorCode P2PEInitialiseFailedToCreateRSACertificate = new ConfigurationErrorCode("P2PEInitialiseFailedToCreateRSACertificate");
	public static final ConfigurationErrorCode P2PEInitialiseFailedToPrepareOutputFiles = new ConfigurationErrorCode("P2PEInitialiseFailedToPrepareOutputFiles");
	public static final ConfigurationErrorCode P2PEInitialiseInternalError = new ConfigurationErrorCode("P2PEInitialiseInternalError");
	/**
	 * P2PEImport is the general member of its prefix family and is separate from the specific
	 * codes below it. Handlers that check only this constant will not see the more specific import
	 * failures.
	 */
	public static final ConfigurationErrorCode P2PEImport = new ConfigurationErrorCode("P2PEImport");
	public static final ConfigurationErrorCode P2PEImportHSMFileMissing = new ConfigurationErrorCode("P2PEImportHSMFileMissing");
	/**
	 * The lowercase crt at the end is kept the same in both the field and its string. Any lookup
	 * or comparison by text has to use this exact casing, or it will not find the code.
	 */
	public static final ConfigurationErrorCode P2PEImportFailedToValidateHSMcrt = new ConfigurationErrorCode("P2PEImportFailedToValidateHSMcrt");
	public static final ConfigurationErrorCode P2PEImportFailedToLoadRSAKey = new ConfigurationErrorCode("P2PEImportFailedToLoadRSAKey");
	public static final ConfigurationErrorCode P2PEImportFailedToValidateTransportKey = new ConfigurationErrorCode("P2PEImportFailedToValidateTransportKey");
	public static final ConfigurationErrorCode P2PEImportFailedToInstallDUKPTKey = new ConfigurationErrorCode("P2PEImportFailedToInstallDUKPTKey");
	public static final ConfigurationErrorCode P2PEImportFailedToInstallDUKPTInitialKSN = new ConfigurationErrorCode("P2PEImportFailedToInstallDUKPTInitialKSN");
	/**
	 * This is the last constant of the P2PE run. New P2PEImport codes go above it only if the
	 * surrounding grouping is to stay readable; where a field sits has no effect on its value.
	 */
	public static final ConfigurationErrorCode P2PEImportInternalError = new ConfigurationErrorCode("P2PEImportInternalError");

	
	/**
	 * Most constants from here down to DelayOnlineProcessingSupportedFormatError end in
	 * FormatError. FileSizeTooLarge, FileDecodeError and FileDataNotFound sit in the same run
	 * without that suffix, so code that detects this group by the suffix will miss those three.
	 */
	public static final ConfigurationErrorCode TerminalRiskManagementDataFormatError = new ConfigurationErrorCode("TerminalRiskManagementDataFormatError");
	public static final ConfigurationErrorCode CountryCodeFormatError = new ConfigurationErrorCode("CountryCodeFormatError");
	public static final ConfigurationErrorCode CurrencyFormatError = new ConfigurationErrorCode("CurrencyFormatError");
	public static final ConfigurationErrorCode MerchantCategoryCodeFormatError = new ConfigurationErrorCode("MerchantCategoryCodeFormatError");
	public static final ConfigurationErrorCode MerchantNameAddressFormatError = new ConfigurationErrorCode("MerchantNameAddressFormatError");
	public static final ConfigurationErrorCode ReceiptCopyToSelfFormatError = new ConfigurationErrorCode("ReceiptCopyToSelfFormatError");
	public static final ConfigurationErrorCode WebmisEmailAddressFormatError = new ConfigurationErrorCode("WebmisEmailAddressFormatError");
	public static final ConfigurationErrorCode ServerTimeoutFormatError = new ConfigurationErrorCode("ServerTimeoutFormatError");
	public static final ConfigurationErrorCode TerminalSerialNumberFormatError = new ConfigurationErrorCode("TerminalSerialNumberFormatError");
	public static final ConfigurationErrorCode TerminalTypeFormatError = new ConfigurationErrorCode("TerminalTypeFormatError");
	public static final ConfigurationErrorCode TerminalCapabilitiesFormatError = new ConfigurationErrorCode("TerminalCapabilitiesFormatError");
	public static final ConfigurationErrorCode TerminalAdditionalCapabilitiesFormatError = new ConfigurationErrorCode("TerminalAdditionalCapabilitiesFormatError");
	public static final ConfigurationErrorCode TransactionCategoryCodeFormatError = new ConfigurationErrorCode("TransactionCategoryCodeFormatError");
	/**
	 * TimeOut1FormatError, TimeOut2FormatError and TimeOut3FormatError are three distinct values.
	 * Their numbers are part of the field names and strings only and are not values held by the
	 * object.
	 */
	public static final ConfigurationErrorCode TimeOut1FormatError = new ConfigurationErrorCode("TimeOut1FormatError");
	public static final ConfigurationErrorCode TimeOut2FormatError = new ConfigurationErrorCode("TimeOut2FormatError");
	public static final ConfigurationErrorCode TimeOut3FormatError = new ConfigurationErrorCode("TimeOut3FormatError");
	public static final ConfigurationErrorCode AcquirerIdentifierFormatError = new ConfigurationErrorCode("AcquirerIdentifierFormatError");
	public static final ConfigurationErrorCode MerchantIdentifierFormatError = new ConfigurationErrorCode("MerchantIdentifierFormatError");
	public static final ConfigurationErrorCode TerminalIdentifierFormatError = new ConfigurationErrorCode("TerminalIdentifierFormatError");
	public static final ConfigurationErrorCode MerchantAccountFormatError = new ConfigurationErrorCode("MerchantAccountFormatError");
	/**
	 * IccTacSetFormatError is a separate value from the TacDefault, TacDenial and TacOnline format
	 * codes further down. A handler for one of them does not cover the others.
	 */
	public static final ConfigurationErrorCode IccTacSetFormatError = new ConfigurationErrorCode("IccTacSetFormatError");
	public static final ConfigurationErrorCode AidFormatError = new ConfigurationErrorCode("AidFormatError");
	public static final ConfigurationErrorCode ApplicationVersionNumberFormatError = new ConfigurationErrorCode("ApplicationVersionNumberFormatError");
	/**
	 * The three Tac codes that start here differ only in the middle word. Each one has its own
	 * string spelled exactly like the field, so a typo in a text lookup matches none of them.
	 */
	public static final ConfigurationErrorCode TacDefaultFormatError = new ConfigurationErrorCode("TacDefaultFormatError");
	public static final ConfigurationErrorCode TacDenialFormatError = new ConfigurationErrorCode("TacDenialFormatError");
	public static final ConfigurationErrorCode TacOnlineFormatError = new ConfigurationErrorCode("TacOnlineFormatError");
	public static final ConfigurationErrorCode ForceOnlineFormatError = new ConfigurationErrorCode("ForceOnlineFormatError");
	public static final ConfigurationErrorCode TargetPercentageRandomSelectionFormatError = new ConfigurationErrorCode("TargetPercentageRandomSelectionFormatError");
	public static final ConfigurationErrorCode MaxTargetPercentageRandomSelectionFormatError = new ConfigurationErrorCode("MaxTargetPercentageRandomSelectionFormatError");
	public static final ConfigurationErrorCode ThresholdValueRandomSelectionFormatError = new ConfigurationErrorCode("ThresholdValueRandomSelectionFormatError");
	/**
	 * FloorLimitFormatError differs from FloorLimitsFormatError further down only by a trailing s.
	 * Both exist as distinct values, so pick the right one carefully when raising or checking a
	 * floor-limit format code.
	 */
	public static final ConfigurationErrorCode FloorLimitFormatError = new ConfigurationErrorCode("FloorLimitFormatError");
	public static final ConfigurationErrorCode TdolFormatError = new ConfigurationErrorCode("TdolFormatError");
	public static final ConfigurationErrorCode DdolFormatError = new ConfigurationErrorCode("DdolFormatError");
	public static final ConfigurationErrorCode PosModeEntryCodeFormatError = new ConfigurationErrorCode("PosModeEntryCodeFormatError");
	public static final ConfigurationErrorCode ProcessTypeFormatError = new ConfigurationErrorCode("ProcessTypeFormatError");	
	public static final ConfigurationErrorCode OutputDebuggingFormatError = new ConfigurationErrorCode("OutputDebuggingFormatError");
	public static final ConfigurationErrorCode SimulateCommsFailureFormatError = new ConfigurationErrorCode("SimulateCommsFailureFormatError");
	public static final ConfigurationErrorCode SignatureCaptureSupportedFormatError = new ConfigurationErrorCode("SignatureCaptureSupportedFormatError");
	public static final ConfigurationErrorCode SignatureCheckRequiredFormatError = new ConfigurationErrorCode("SignatureCheckRequiredFormatError");
	public static final ConfigurationErrorCode SignatureCheckRequiredNoCvmFormatError = new ConfigurationErrorCode("SignatureCheckRequiredNoCvmFormatError");
	public static final ConfigurationErrorCode ConstraintChecksFormatError = new ConfigurationErrorCode("ConstraintChecksFormatError");
	/**
	 * The Pinpad spelling here, with a lowercase p, is kept in PinpadKernelFormatError,
	 * PinpadCaKeysFormatError and PinpadIccAppsFormatError. The codes below spell PinPad with a
	 * capital P, so the casing differs across the class and lookups by text must match each one
	 * exactly.
	 */
	public static final ConfigurationErrorCode PinpadKernelFormatError = new ConfigurationErrorCode("PinpadKernelFormatError");
	public static final ConfigurationErrorCode OperatorPinFormatError = new ConfigurationErrorCode("OperatorPinFormatError");
	public static final ConfigurationErrorCode LinkedRefundsSupportedFormatError = new ConfigurationErrorCode("LinkedRefundsSupportedFormatError");	
	public static final ConfigurationErrorCode StandaloneRefundsSupportedFormatError = new ConfigurationErrorCode("StandaloneRefundsSupportedFormatError");
	/**
	 * PinpadCaKeysFormatError and CAPublicKeysFormatError further down are separate values with
	 * different strings. Nothing in this class relates them to each other.
	 */
	public static final ConfigurationErrorCode PinpadCaKeysFormatError = new ConfigurationErrorCode("PinpadCaKeysFormatError");	
	public static final ConfigurationErrorCode PinpadIccAppsFormatError = new ConfigurationErrorCode("PinpadIccAppsFormatError");
	public static final ConfigurationErrorCode MaximumDaysBetweenConfigurationUpdatesFormatError = new ConfigurationErrorCode("MaximumDaysBetweenConfigurationUpdatesFormatError");
	public static final ConfigurationErrorCode ApplicationStateFormatError = new ConfigurationErrorCode("ApplicationStateFormatError");
	public static final ConfigurationErrorCode MinimumMinutesBetweenStatusUpdatesFormatError = new ConfigurationErrorCode("MinimumMinutesBetweenStatusUpdatesFormatError");
	public static final ConfigurationErrorCode TerminalStateFormatError = new ConfigurationErrorCode("TerminalStateFormatError");	
	/**
	 * FileSizeTooLarge has no FormatError suffix even though it sits in the FormatError run. Its
	 * position among the fields gives it no grouping at all, so code has to treat it as its own
	 * value.
	 */
	public static final ConfigurationErrorCode FileSizeTooLarge = new ConfigurationErrorCode("FileSizeTooLarge");
	public static final ConfigurationErrorCode ReceiptSourceEmailFormatError = new ConfigurationErrorCode("ReceiptSourceEmailFormatError");
	public static final ConfigurationErrorCode ReceiptSourceSmsFormatError = new ConfigurationErrorCode("ReceiptSourceSmsFormatError");
	/**
	 * FileDecodeError is another code in this run without the FormatError suffix. Like
	 * FileSizeTooLarge above, it is not picked up by a check that looks for names ending in
	 * FormatError.
	 */
	public static final ConfigurationErrorCode FileDecodeError = new ConfigurationErrorCode("FileDecodeError");
	public static final ConfigurationErrorCode FullIccRefundsSupportedFormatError = new ConfigurationErrorCode("FullIccRefundsSupportedFormatError");
	public static final ConfigurationErrorCode TerminalLanguageFormatError = new ConfigurationErrorCode("TerminalLanguageFormatError");
	public static final ConfigurationErrorCode InternationalDiallingCodeFormatError = new ConfigurationErrorCode("InternationalDiallingCodeFormatError");
	public static final ConfigurationErrorCode NoCvmRefundsSupportedFormatError = new ConfigurationErrorCode("NoCvmRefundsSupportedFormatError");
	public static final ConfigurationErrorCode RefundSignatureCheckRequiredFormatError = new ConfigurationErrorCode("RefundSignatureCheckRequiredFormatError");
	public static final ConfigurationErrorCode OperatorPinRequiredForVerificationFormatError = new ConfigurationErrorCode("OperatorPinRequiredForVerificationFormatError");
	public static final ConfigurationErrorCode OperatorPinRequiredForRefundsFormatError = new ConfigurationErrorCode("OperatorPinRequiredForRefundsFormatError");
	public static final ConfigurationErrorCode CashSupportedFormatError = new ConfigurationErrorCode("CashSupportedFormatError");
	public static final ConfigurationErrorCode ChequeSupportedFormatError = new ConfigurationErrorCode("ChequeSupportedFormatError");
	public static final ConfigurationErrorCode SOAPUsernameFormatError = new ConfigurationErrorCode("SOAPUsernameFormatError");
	public static final ConfigurationErrorCode SOAPPasswordFormatError = new ConfigurationErrorCode("SOAPPasswordFormatError");
	public static final ConfigurationErrorCode OfflineSupportFormatError = new ConfigurationErrorCode("OfflineSupportFormatError");
	/**
	 * FloorLimitsFormatError, plural, is the companion of the singular FloorLimitFormatError
	 * above. The two are separate objects and compare unequal by reference.
	 */
	public static final ConfigurationErrorCode FloorLimitsFormatError = new ConfigurationErrorCode("FloorLimitsFormatError");
	public static final ConfigurationErrorCode OfflineTransactionVolumeLimitsFormatError = new ConfigurationErrorCode("OfflineTransactionVolumeLimitsFormatError");
	public static final ConfigurationErrorCode OfflineRequestRetryMaximumTimeIntervalFormatError = new ConfigurationErrorCode("OfflineRequestRetryMaximumTimeIntervalFormatError");
	public static final ConfigurationErrorCode OfflineRequestRetryMinimumTimeIntervalFormatError = new ConfigurationErrorCode("OfflineRequestRetryMinimumTimeIntervalFormatError");
	public static final ConfigurationErrorCode OfflineAuthsSupportedFormatError = new ConfigurationErrorCode("OfflineAuthsSupportedFormatError");
	public static final ConfigurationErrorCode ForcedAcceptanceSupportedFormatError = new ConfigurationErrorCode("ForcedAcceptanceSupportedFormatError");
	public static final ConfigurationErrorCode MaximumAmountFormatError = new ConfigurationErrorCode("MaximumAmountFormatError");
	public static final ConfigurationErrorCode MinimumAmountFormatError = new ConfigurationErrorCode("MinimumAmountFormatError");
	public static final ConfigurationErrorCode CardDataInputCapabilityFormatError = new ConfigurationErrorCode("CardDataInputCapabilityFormatError");
	public static final ConfigurationErrorCode MagstripeAccountTypesSupportedFormatError = new ConfigurationErrorCode("MagstripeAccountTypesSupportedFormatError");
	public static final ConfigurationErrorCode PartialApprovalsSupportedFormatError = new ConfigurationErrorCode("PartialApprovalsSupportedFormatError");
	public static final ConfigurationErrorCode PartialApprovalsCompletionSupportFormatError = new ConfigurationErrorCode("PartialApprovalsCompletionSupportFormatError");
	public static final ConfigurationErrorCode BinRangeWhitelistSupportedFormatError = new ConfigurationErrorCode("BinRangeWhitelistSupportedFormatError");
	public static final ConfigurationErrorCode MerchantAccountsFormatError = new ConfigurationErrorCode("MerchantAccountsFormatError");
	public static final ConfigurationErrorCode TestReceiptSelectorOverrideFormatError = new ConfigurationErrorCode("TestReceiptSelectorOverrideFormatError");
	public static final ConfigurationErrorCode TippingSupportedFormatError = new ConfigurationErrorCode("TippingSupportedFormatError");
	public static final ConfigurationErrorCode TerminalConfigurationFormatError = new ConfigurationErrorCode("TerminalConfigurationFormatError");
	public static final ConfigurationErrorCode CAPublicKeysFormatError = new ConfigurationErrorCode("CAPublicKeysFormatError");
	/**
	 * PinPadConnectionTimeoutFormatError spells PinPad with a capital P, unlike the
	 * Pinpad-prefixed format codes above. A search by text that assumes one casing will miss some
	 * of these codes.
	 */
	public static final ConfigurationErrorCode PinPadConnectionTimeoutFormatError = new ConfigurationErrorCode("PinPadConnectionTimeoutFormatError");
	public static final ConfigurationErrorCode USCommonDebitModeFormatError = new ConfigurationErrorCode("USCommonDebitModeFormatError");
	public static final ConfigurationErrorCode RefundAmountConfirmationRequiredFormatError = new ConfigurationErrorCode("RefundAmountConfirmationRequiredFormatError");
	public static final ConfigurationErrorCode SaleAmountConfirmationRequiredFormatError = new ConfigurationErrorCode("SaleAmountConfirmationRequiredFormatError");
	public static final ConfigurationErrorCode RkiKeyAvailableFormatError = new ConfigurationErrorCode("RkiKeyAvailableFormatError");
	public static final ConfigurationErrorCode DeferredAuthsSupportedFormatError = new ConfigurationErrorCode("DeferredAuthsSupportedFormatError");
	public static final ConfigurationErrorCode DeferredAuthRequestPeriodFormatError = new ConfigurationErrorCode("DeferredAuthRequestPeriodFormatError");
	public static final ConfigurationErrorCode DeferredAuthDeclineRetryPeriodFormatError = new ConfigurationErrorCode("DeferredAuthDeclineRetryPeriodFormatError");
	/**
	 * FileDataNotFound is the third code in this run without the FormatError suffix. It belongs
	 * with FileSizeTooLarge and FileDecodeError for any suffix-based grouping.
	 */
	public static final ConfigurationErrorCode FileDataNotFound = new ConfigurationErrorCode("FileDataNotFound");
	public static final ConfigurationErrorCode MobilePosFormatError = new ConfigurationErrorCode("MobilePosFormatError");
	public static final ConfigurationErrorCode RequestQueueMaximumTimeIntervalFormatError = new ConfigurationErrorCode("RequestQueueMaximumTimeIntervalFormatError");
	public static final ConfigurationErrorCode RequestQueueMinimumTimeIntervalFormatError = new ConfigurationErrorCode("RequestQueueMinimumTimeIntervalFormatError");
	public static final ConfigurationErrorCode RequestQueueRandomTimeIntervalFormatError = new ConfigurationErrorCode("RequestQueueRandomTimeIntervalFormatError");		
	/**
	 * These three constants, and the two pci ones after them, start with a lowercase letter in
	 * both the field and the string. Any code that builds or compares names by text must keep that
	 * first letter lowercase.
	 */
	public static final ConfigurationErrorCode operationHeadTimeoutFormatError = new ConfigurationErrorCode("operationHeadTimeoutFormatError");
	public static final ConfigurationErrorCode operationPostTimeoutFormatError = new ConfigurationErrorCode("operationPostTimeoutFormatError");
	public static final ConfigurationErrorCode operationPollTimeoutFormatError = new ConfigurationErrorCode("operationPollTimeoutFormatError");
	/**
	 * pciP2PEConfigFormatError and pciP2PESupportedFormatError are not part of the P2PE-prefixed
	 * run near the top. Their names start with pci, so a prefix check for P2PE does not match
	 * them.
	 */
	public static final ConfigurationErrorCode pciP2PEConfigFormatError = new ConfigurationErrorCode("pciP2PEConfigFormatError");
	public static final ConfigurationErrorCode pciP2PESupportedFormatError = new ConfigurationErrorCode("pciP2PESupportedFormatError");
	public static final ConfigurationErrorCode PaymentPlatformStatusIntervalFormatError = new ConfigurationErrorCode("PaymentPlatformStatusIntervalFormatError");
	public static final ConfigurationErrorCode RegisterMaintenanceSettingsFormatError = new ConfigurationErrorCode("RegisterMaintenanceSettingsFormatError");
	public static final ConfigurationErrorCode ManualCardDataInputCapabilityFormatError = new ConfigurationErrorCode("ManualCardDataInputCapabilityFormatError");
	/**
	 * PanKeyEntrySupportedFormatError spells Pan in mixed case. The PANKeyEntry codes in the next
	 * run use capitals, so the two spellings are different strings, and text matching has to
	 * respect each one.
	 */
	public static final ConfigurationErrorCode PanKeyEntrySupportedFormatError = new ConfigurationErrorCode("PanKeyEntrySupportedFormatError");	
	public static final ConfigurationErrorCode AutoConfirmSupportedFormatError = new ConfigurationErrorCode("AutoConfirmSupportedFormatError");
	public static final ConfigurationErrorCode AccountVerificationCvmRequiredFormatError = new ConfigurationErrorCode("AccountVerificationCvmRequiredFormatError");
	public static final ConfigurationErrorCode AccountVerificationSignatureCheckRequiredFormatError = new ConfigurationErrorCode("AccountVerificationSignatureCheckRequiredFormatError");
	public static final ConfigurationErrorCode AccountVerificationSupportedFormatError = new ConfigurationErrorCode("AccountVerificationSupportedFormatError");
	public static final ConfigurationErrorCode LogFileStoreCountLimitFormatError = new ConfigurationErrorCode("LogFileStoreCountLimitFormatError");
	public static final ConfigurationErrorCode XmlEncryptionCertificateFormatError = new ConfigurationErrorCode("XmlEncryptionCertificateFormatError");
	/**
	 * DelayOnlineProcessingSupportedFormatError closes the FormatError run. The constants after
	 * the blank line use other naming patterns.
	 */
	public static final ConfigurationErrorCode DelayOnlineProcessingSupportedFormatError = new ConfigurationErrorCode("DelayOnlineProcessingSupportedFormatError");
	
	/**
	 * This run goes down to FailedToChangePassword and holds names without the FormatError suffix.
	 * Its placement is only layout; every field here is built the same way as the ones above.
	 */
	public static final ConfigurationErrorCode ApplicationUpdateRequired = new ConfigurationErrorCode("ApplicationUpdateRequired");
	public static final ConfigurationErrorCode TerminalDisabled = new ConfigurationErrorCode("TerminalDisabled");
	public static final ConfigurationErrorCode AnotherOperationBeingProcessed = new ConfigurationErrorCode("AnotherOperationBeingProcessed");
	public static final ConfigurationErrorCode PinPadNotConnected = new ConfigurationErrorCode("PinPadNotConnected");
	public static final ConfigurationErrorCode PinPadNotConfigured = new ConfigurationErrorCode("PinPadNotConfigured");
	/**
	 * TMSUpdateRequired spells TMS in capitals, while TmsUpdateFailed further down uses mixed
	 * case. The two are separate codes with strings that differ in more than their last word.
	 */
	public static final ConfigurationErrorCode TMSUpdateRequired = new ConfigurationErrorCode("TMSUpdateRequired");
	public static final ConfigurationErrorCode StandaloneRefundNotSupported = new ConfigurationErrorCode("StandaloneRefundNotSupported");
	public static final ConfigurationErrorCode LinkedRefundNotSupported = new ConfigurationErrorCode("LinkedRefundNotSupported");
	public static final ConfigurationErrorCode CashTransactionsNotSupported = new ConfigurationErrorCode("CashTransactionsNotSupported");
	public static final ConfigurationErrorCode ChequeTransactionsNotSupported = new ConfigurationErrorCode("ChequeTransactionsNotSupported");
	/**
	 * The three PANKeyEntry codes that start here share a prefix but are independent values. A
	 * check against one of them does not cover the other two.
	 */
	public static final ConfigurationErrorCode PANKeyEntryTransactionsNotSupported = new ConfigurationErrorCode("PANKeyEntryTransactionsNotSupported");	
	public static final ConfigurationErrorCode PANKeyEntryTippingNotAllowed = new ConfigurationErrorCode("PANKeyEntryTippingNotAllowed");
	public static final ConfigurationErrorCode PANKeyEntryWithoutCardNotAllowed = new ConfigurationErrorCode("PANKeyEntryWithoutCardNotAllowed");
	public static final ConfigurationErrorCode GratuityNotSupported = new ConfigurationErrorCode("GratuityNotSupported");
	/**
	 * CurrencyNotFound, CurrencyNotSet and CurrencyNotSupportedForPaymentMethod are separate
	 * codes. Nothing in this class treats them as a group, so each one must be checked on its own.
	 */
	public static final ConfigurationErrorCode CurrencyNotFound = new ConfigurationErrorCode("CurrencyNotFound");
	public static final ConfigurationErrorCode CurrencyNotSet = new ConfigurationErrorCode("CurrencyNotSet");
	public static final ConfigurationErrorCode CurrencyNotSupportedForPaymentMethod = new ConfigurationErrorCode("CurrencyNotSupportedForPaymentMethod");
	public static final ConfigurationErrorCode EndOfDayTippingNotSupported = new ConfigurationErrorCode("EndOfDayTippingNotSupported");
	public static final ConfigurationErrorCode OnDeviceTippingNotSupported = new ConfigurationErrorCode("OnDeviceTippingNotSupported");
	public static final ConfigurationErrorCode ConnectAndConfigureRequired = new ConfigurationErrorCode("ConnectAndConfigureRequired");
	public static final ConfigurationErrorCode SREDKeyRequired = new ConfigurationErrorCode("SREDKeyRequired");
	public static final ConfigurationErrorCode DeviceNotPresentOnWhitelist = new ConfigurationErrorCode("DeviceNotPresentOnWhitelist");
	/**
	 * AlreadyInitialized and InitializationRequired are two distinct values whose names describe
	 * opposite states. This class does not enforce either state; it only defines the values.
	 */
	public static final ConfigurationErrorCode AlreadyInitialized = new ConfigurationErrorCode("AlreadyInitialized");
	public static final ConfigurationErrorCode InitializationRequired = new ConfigurationErrorCode("InitializationRequired");
	public static final ConfigurationErrorCode ParameterMissing = new ConfigurationErrorCode("ParameterMissing");
	public static final ConfigurationErrorCode IncorrectPassword = new ConfigurationErrorCode("IncorrectPassword");
	public static final ConfigurationErrorCode FailedToChangePassword = new ConfigurationErrorCode("FailedToChangePassword");
		
	/**
	 * This run ends at FirmwareUpdateSessionKeyInvalid and follows the same construction pattern:
	 * each field is paired with a matching string at class initialization, in source order.
	 */
	public static final ConfigurationErrorCode DeviceRooted = new ConfigurationErrorCode("DeviceRooted");
	public static final ConfigurationErrorCode ApplicationIdNotConfigured = new ConfigurationErrorCode("ApplicationIdNotConfigured");
	public static final ConfigurationErrorCode TerminalIdNotConfigured = new ConfigurationErrorCode("TerminalIdNotConfigured");
	public static final ConfigurationErrorCode TransactionKeyNotConfigured = new ConfigurationErrorCode("TransactionKeyNotConfigured");
	public static final ConfigurationErrorCode DeviceBusy = new ConfigurationErrorCode("DeviceBusy");
	/**
	 * TmsUpdateFailed uses mixed-case Tms, unlike TMSUpdateRequired above. Comparing the strings
	 * while ignoring case would still not make them equal, because their endings differ.
	 */
	public static final ConfigurationErrorCode TmsUpdateFailed = new ConfigurationErrorCode("TmsUpdateFailed");
	public static final ConfigurationErrorCode DeviceRegistrationFailed = new ConfigurationErrorCode("DeviceRegistrationFailed");
	public static final ConfigurationErrorCode ConfigFileGenerationFailed = new ConfigurationErrorCode("ConfigFileGenerationFailed");
	public static final ConfigurationErrorCode FirmwareFileParsingFailed = new ConfigurationErrorCode("FirmwareFileParsingFailed");
	public static final ConfigurationErrorCode FirmwareFileDataMissing = new ConfigurationErrorCode("FirmwareFileDataMissing");
	/**
	 * The two firmware session key codes that start here differ in wording and are separate
	 * values. Code that reacts to either one needs to check both constants.
	 */
	public static final ConfigurationErrorCode FailedToRetrieveFirmwareUpdateSessionKeys = new ConfigurationErrorCode("FailedToRetrieveFirmwareUpdateSessionKeys");
	public static final ConfigurationErrorCode FirmwareUpdateSessionKeyInvalid = new ConfigurationErrorCode("FirmwareUpdateSessionKeyInvalid");
	
	
	
	/**
	 * Every constant in this final run has a name ending in ListenerRequired. It is the last group
	 * of fields, so all of them are initialized after every earlier constant.
	 */
	public static final ConfigurationErrorCode TransactionFinishedListenerRequired = new ConfigurationErrorCode("TransactionFinishedListenerRequired");
	public static final ConfigurationErrorCode SignatureVerificationListenerRequired = new ConfigurationErrorCode("SignatureVerificationListenerRequired");
	public static final ConfigurationErrorCode VoiceReferralListenerRequired = new ConfigurationErrorCode("VoiceReferralListenerRequired");
	public static final ConfigurationErrorCode UserNotificationListenerRequired = new ConfigurationErrorCode("UserNotificationListenerRequired");
	public static final ConfigurationErrorCode ApplicationSelectionListenerRequired = new ConfigurationErrorCode("ApplicationSelectionListenerRequired");
	public static final ConfigurationErrorCode DeferredAuthorizationListenerRequired = new ConfigurationErrorCode("DeferredAuthorizationListenerRequired");
	/**
	 * As elsewhere in the class, the string passed here is identical to the field name. The
	 * trailing whitespace on the line has no effect on the value.
	 */
	public static final ConfigurationErrorCode ForcedAcceptanceListenerRequired = new ConfigurationErrorCode("ForcedAcceptanceListenerRequired");	
	public static final ConfigurationErrorCode SignatureCaptureListenerRequired = new ConfigurationErrorCode("SignatureCaptureListenerRequired");
	public static final ConfigurationErrorCode PartialApprovalListenerRequired = new ConfigurationErrorCode("PartialApprovalListenerRequired");
	
	/**
	 * The package-private constructor passes the name straight to the superclass and checks
	 * nothing itself. So a null, empty or repeated string is not rejected here, and each call
	 * makes a new object. Every call in this class passes a distinct string equal to its field
	 * name.
	 */
	ConfigurationErrorCode(String name) {
		super(name);
	}	
}
