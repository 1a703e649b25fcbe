/*
 * A closed set of named transaction progress updates in the typesafe-constant style. Each public
 * static final instance wraps a string equal to its own field name. The class is final and its
 * only constructor is private, so these constants are the complete set.
 */
package com.tellalix.chipdnamobile;

public final class TransactionUpdate {

    /**
     * Most updates come in Started and Completed pairs. The card-entry, PIN-entry and
     * amount-confirmation steps add Aborted, Bypassed or TimedOut variants, and PIN entry also has
     * Incorrect and LastPinEntry.
     */
    public static final TransactionUpdate StartingTransaction = new TransactionUpdate("StartingTransaction");
    public static final TransactionUpdate OnlineAuthorisation = new TransactionUpdate("OnlineAuthorisation");
    public static final TransactionUpdate CardEntryPrompted = new TransactionUpdate("CardEntryPrompted");
    public static final TransactionUpdate PANKeyEntryStarted = new TransactionUpdate("PANKeyEntryStarted");
    public static final TransactionUpdate PANKeyEntryCompleted = new TransactionUpdate("PANKeyEntryCompleted");
    public static final TransactionUpdate SmartcardInserted = new TransactionUpdate("SmartcardInserted");
    public static final TransactionUpdate SmartcardRemovePrompted = new TransactionUpdate("SmartcardRemovePrompted");
    public static final TransactionUpdate SmartcardRemoved = new TransactionUpdate("SmartcardRemoved");
    public static final TransactionUpdate CardEntryBypassed = new TransactionUpdate("CardEntryBypassed");
    public static final TransactionUpdate CardEntryTimedOut = new TransactionUpdate("CardEntryTimedOut");
    public static final TransactionUpdate CardEntryAborted = new TransactionUpdate("CardEntryAborted");
    public static final TransactionUpdate CardSwiped = new TransactionUpdate("CardSwiped");
    public static final TransactionUpdate CardSwipeError = new TransactionUpdate("CardSwipeError");
    public static final TransactionUpdate CardTapped = new TransactionUpdate("CardTapped");
    public static final TransactionUpdate ApplicationSelectionStarted = new TransactionUpdate("ApplicationSelectionStarted");
    public static final TransactionUpdate ApplicationSelectionCompleted = new TransactionUpdate("ApplicationSelectionCompleted");
    public static final TransactionUpdate PinEntryStarted = new TransactionUpdate("PinEntryStarted");
    public static final TransactionUpdate PinEntryCompleted = new TransactionUpdate("PinEntryCompleted");
    public static final TransactionUpdate PinEntryAborted = new TransactionUpdate("PinEntryAborted");
    public static final TransactionUpdate PinEntryBypassed = new TransactionUpdate("PinEntryBypassed");
    public static final TransactionUpdate PinEntryTimedOut = new TransactionUpdate("PinEntryTimedOut");
    public static final TransactionUpdate PinEntryIncorrect = new TransactionUpdate("PinEntryIncorrect");
    public static final TransactionUpdate LastPinEntry = new TransactionUpdate("LastPinEntry");
    public static final TransactionUpdate AmountConfirmationStarted = new TransactionUpdate("AmountConfirmationStarted");
    public static final TransactionUpdate AmountConfirmationCompleted = new TransactionUpdate("AmountConfirmationCompleted");
    public static final TransactionUpdate AmountConfirmationAborted = new TransactionUpdate("AmountConfirmationAborted");
    public static final TransactionUpdate AmountConfirmationBypassed = new TransactionUpdate("AmountConfirmationBypassed");
    public static final TransactionUpdate AmountConfirmationTimedOut = new TransactionUpdate("AmountConfirmationTimedOut");
    public static final TransactionUpdate SignatureVerificationStarted = new TransactionUpdate("SignatureVerificationStarted");
    public static final TransactionUpdate SignatureVerificationCompleted = new TransactionUpdate("SignatureVerificationCompleted");
    public static final TransactionUpdate VoiceReferralStarted = new TransactionUpdate("VoiceReferralStarted");
    public static final TransactionUpdate VoiceReferralCompleted = new TransactionUpdate("VoiceReferralCompleted");
    public static final TransactionUpdate GratuityStarted = new TransactionUpdate("GratuityStarted");
    public static final TransactionUpdate GratuityCompleted = new TransactionUpdate("GratuityCompleted");
    public static final TransactionUpdate IdVerificationStarted = new TransactionUpdate("IdVerificationStarted");
    public static final TransactionUpdate IdVerificationCompleted = new TransactionUpdate("IdVerificationCompleted");
    public static final TransactionUpdate ForcedAcceptanceStarted = new TransactionUpdate("ForcedAcceptanceStarted");
    public static final TransactionUpdate ForcedAcceptanceCompleted = new TransactionUpdate("ForcedAcceptanceCompleted");
    public static final TransactionUpdate PartialApprovalConfirmationStarted = new TransactionUpdate("PartialApprovalConfirmationStarted");
    public static final TransactionUpdate PartialApprovalConfirmationCompleted = new TransactionUpdate("PartialApprovalConfirmationCompleted");
    public static final TransactionUpdate GetCardDetailsStarted = new TransactionUpdate("GetCardDetailsStarted");
    public static final TransactionUpdate GetCardDetailsCompleted = new TransactionUpdate("GetCardDetailsCompleted");
    public static final TransactionUpdate DeferredAuthorizationStarted = new TransactionUpdate("DeferredAuthorizationStarted");
    public static final TransactionUpdate DeferredAuthorizationCompleted = new TransactionUpdate("DeferredAuthorizationCompleted");
	/**
	 * This pair ends in Complete rather than Completed, and its value string matches that spelling
	 * exactly.
	 */
	public static final TransactionUpdate SignatureCaptureStarted = new TransactionUpdate("SignatureCaptureStarted");
	public static final TransactionUpdate SignatureCaptureComplete = new TransactionUpdate("SignatureCaptureComplete");


    /**
     * Nothing in this class maps a string back to an instance. With no equals override, updates
     * compare by identity, and this text is only returned by getValue.
     */
    private final String value;

    private TransactionUpdate(String value) {
        this.value = value;
    }

    /**
     * Returns the same text as the constant's name; for example, CardTapped returns "CardTapped".
     */
    public String getValue() {
        return value;
    }
}
