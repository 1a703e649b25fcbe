/*
 * Holds the state of one card, cash or cheque transaction: amounts and currency, result, state and
 * process enums, card data, ICC tags, flags and receipt strings, mostly behind package-private
 * getters and setters. It can be copied two ways. The Android Parcel path pairs writeToParcel with
 * the private Parcel constructor, which must read fields in exactly the order they were written.
 * The Java serialization path writes the default fields and then the transient cardHashes list as
 * one UTF string. The two paths carry different sets of fields. Helpers derive formatted amounts
 * using the currency exponent, masked card numbers, the matching merchant account, and the AID to
 * use from a list of ICC tags.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Java serialization writes every non-static, non-transient field, including those the Parcel path
 * leaves out. Any non-null value in a field such as signature, currency or purchaseLevel2Data must
 * therefore be Serializable, or writeObject fails with NotSerializableException.
 */
class TransactionDetails implements Parcelable, Serializable {
	
	/**
	 * Changing this value makes data serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -2410800851723200770L;
	private PinPad.InterfaceType interfaceType;
	private String amount;
	/**
	 * No setter exists; the value is set by either constructor or restored by deserialization.
	 */
	private final String originalAmount;
	private String merchantReference;
	private TransactionTypeEnum transactionType;
	private ProcessTypeEnum processType;
	private TransactionResultEnum transactionResult;
	private TransactionStateEnum transactionState;
	/**
	 * Passed alongside amount to CardDataUtils by getFormattedAmount and
	 * getFormattedAmountWithExponent, and formatted on its own by getFormattedMinorUnits.
	 */
	private long amountMinorUnits;
	private String merchantId;
	private String operatorId;
	/**
	 * The main constructor creates this empty so that addIccTag works at once. After unparcelling
	 * it holds whatever readSerializable returned, which is null if null was written.
	 */
	private Vector<ICCTag> iccTags;
    /**
     * These seven flags travel in the Parcel as one boolean array in declaration order, completed
     * first and signatureRequired last. A change to that order must be made in both writeToParcel
     * and the Parcel constructor.
     */
    private boolean completed;
    private boolean cancelled;
    private boolean reversed;
    private boolean offlineApproved;
    private boolean manualEntry;
    private boolean pinRequired;
    private boolean signatureRequired;
	private String cardNumber;
	private String cardNumberFallback;
	private String approvalCode;
	private String gatewayReference;
	private String auxiliaryData;
	private String responseText;
	private String terminalNumber;
	private String cardType;
	private String referenceNumber;
	private Signature signature;
	private String accountType;
	private String authenticationData;
	/**
	 * These three fields are also read and written through getSecondaryAmount, setSecondaryAmount,
	 * setSecondaryAuthCode and setExtraAmount, so the two sets of names overwrite each other.
	 */
	private String tacDefault;
	private String tacDenial;
	private String tacOnline;
	private Currency currency;
	private String customerReference;
	private ChipDnaMobileTippingEnum tipping;
	private ChipDnaMobileAmountTypeEnum amountType;
    private String cardholderName;
    private boolean verified;
	
    private PurchaseLevel2Data purchaseLevel2Data;
	
	/**
	 * Left out of default serialization; writeObject and readObject carry it as a single string
	 * instead. It stays null after the main constructor until setCardHashes, unparcelling or
	 * deserialization fills it.
	 */
	private transient List<CardHash> cardHashes;
	/**
	 * isAuthorisable reads this together with cancelled, and cancelled takes precedence.
	 */
	private boolean authorisable;
	private boolean autoConfirm;
	private boolean delayOnlineProcessing;
	/**
	 * Filled in by OfflineQueueProcessor once a stored completion has been sent.
	 */
	private String cardEaseReference;
	private String par;
	private String transactionId;
	private String customerVaultId;
	/**
	 * Set by the Bluetooth readers; like the fields above, carried only through serialization.
	 */
	private PinPad.InterfaceType lastInterface;
	private boolean fallback;
	private boolean signatureChecked;
	private boolean signatureVerified;
	private String receiptHeader;
	private String receiptFooter;
	private String applicationVersion;
	private String applicationInfo;
	private String acquirerReference;
	private String swipeData;
	private boolean simulated;
	private boolean contactlessSwipe;
	private String authorisationTime;
	private String contactlessData;

	/**
	 * Fields not set here start as null, false or 0. In particular, interfaceType must be set
	 * before selectCardAid is called, and currency must be non-null before any formatter that
	 * reads its exponent.
	 */
	TransactionDetails(String amount, long amountMinorUnits, Currency currency, String accountType, String terminalNumber,
			String cardNumber, String approvalCode, String operatorId, String merchantReference,
			TransactionResultEnum transactionResult, TransactionStateEnum transactionState, ProcessTypeEnum processType, TransactionTypeEnum transactionType, String originalAmount) {
		super();

		this.amount = amount;
		this.currency = currency;
		this.authorisable = authorisable;
		this.transactionResult = transactionResult;
		this.transactionState = transactionState;
		this.processType = processType;
		this.transactionType = transactionType;
		this.iccTags = new Vector<ICCTag>();
		this.accountType = accountType;

		this.terminalNumber =  terminalNumber;
		this.cardNumber = cardNumber;
		this.approvalCode = approvalCode;
		this.operatorId = operatorId;
		this.merchantReference = merchantReference;
		this.amountMinorUnits = amountMinorUnits;
		this.originalAmount = originalAmount;
	}

	TransactionResultEnum getTransactionResult() {
        return transactionResult;
    }

    void setTransactionResult(TransactionResultEnum transactionResult) {
        this.transactionResult = transactionResult;
    }

    String getAccountType() {
		return accountType;
	}
	
	String getTerminalNumber() {
		return terminalNumber;
	}

	void setTerminalNumber(String terminalNumber) {
		this.terminalNumber = terminalNumber;
	}

	String getCardType() {
		return cardType;
	}

	void setCardType(String cardType) {
		this.cardType = cardType;
	}

	void setCardNumberFallback(String cardNumberFallback) {
		this.cardNumberFallback = cardNumberFallback;
	}

	String getMerchantReference() {
		return merchantReference;
	}

	void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	String getAmount() {
		return amount;
	}
	
	public void setAmount(final String amount) {
		this.amount = amount;
	}
	
	String getFormattedAmount() {
		return CardDataUtils.addToAmount(amount, amountMinorUnits);
	}
	
	/**
	 * Calls currency.getExponent(), so a null currency throws NullPointerException here, as it
	 * does in getFormattedOriginalAmount, getFormattedMinorUnits and
	 * getFormattedAuthenticationData.
	 */
	String getFormattedAmountWithExponent() {
		return CardDataUtils.addAndFormatAmount(amount, currency.getExponent(), amountMinorUnits);
	}
	
	String getFormattedOriginalAmount() {
		// Passes 0L as the minor-units argument, where getFormattedAmountWithExponent passes
		// amountMinorUnits.
		return CardDataUtils.addAndFormatAmount(originalAmount, currency.getExponent(), 0L);
	}
	
	String getOriginalAmount() {
		return originalAmount;
	}
	
	String getFormattedMinorUnits() {
		return CardDataUtils.formatAmount(currency.getExponent(), amountMinorUnits);
	}
	
	long getAmountMinorUnits() {
		return amountMinorUnits;
	}
	
	void setAmountMinorUnits(long amountMinorUnits) {
		this.amountMinorUnits = amountMinorUnits;
	}

	TransactionStateEnum getTransactionState() {
        return transactionState;
    }

	void setTransactionState(TransactionStateEnum transactionState) {
		this.transactionState = transactionState;
	}

	ProcessTypeEnum getProcessType() {
        return processType;
    }

	void setProcessType(ProcessTypeEnum processType) {
		this.processType = processType;
	}
	
	TransactionTypeEnum getTransactionType() {
        return transactionType;
    }
	
	String getMaskedCardNumber() {
        // Hands a digit count of 0 to maskDigits, where getPartiallyMaskedCardNumber hands 6.
        return formatCardNumber(0);
    }
	
	String getPartiallyMaskedCardNumber() {
        // getMerchantAccount passes this form of the number to selectAccount.
        return formatCardNumber(6);
    }
	
	String getApprovalCode() {
        return approvalCode;
    }

	void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}
	
	String getReferenceNumber() {
		return referenceNumber;
	}

	void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	String getMerchantId() {
        return merchantId;
    }

	void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	String getOperatorId() {
        return operatorId;
    }

	void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	Vector<ICCTag> getIccTags() {
        return iccTags;
    }
	
	void addIccTag(ICCTag iccTag) {
		this.iccTags.addElement(iccTag);
	}

	void addIccTags(Vector<ICCTag> iccTag) {
		// Appends every element of the argument after the existing tags. A null argument throws
		// NullPointerException from Vector.addAll.
		this.iccTags.addAll(iccTag);
	}
	
	/**
	 * Nothing in this class sets completed back to false. The same holds for cancelled, reversed,
	 * simulated and contactlessSwipe.
	 */
	void markCompleted() {
		this.completed = true;
	}
	
	boolean isCompleted() {
		return completed;
	}
	
	void markCancelled() {
		this.cancelled = true;
	}

    void setAuthorisable(boolean authorisable) {
        this.authorisable = authorisable; 
    }

    boolean isAuthorisable() {
        // A cancelled transaction reports false even after setAuthorisable(true). For example,
        // authorisable true and cancelled true gives false.
        return !cancelled && authorisable;
    }
	
	boolean isCancelled() {
		return cancelled;
	}

	void markReversed() {
        this.reversed = true;
    }

	boolean isReversed() {
        return reversed;
    }
	
	void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	
	void setFallbackCardNumber(String fallbackCardNumber) {
		// Writes the same field as setCardNumberFallback.
		this.cardNumberFallback = fallbackCardNumber;
	}
	
	void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}
	
	boolean isSignatureRequired() {
		return signatureRequired;
	}
	
	private String formatCardNumber(int digitsToShow) {
		// cardNumber is used whenever it is non-null, even if it is empty. cardNumberFallback is
		// used only when cardNumber is null. If both are null, null is handed to maskDigits.
		String cardNum = (cardNumber != null ? cardNumber : (cardNumberFallback != null ? cardNumberFallback : null));
        return CardDataUtils.maskDigits(cardNum, digitsToShow);
	}

    void setGatewayReference(String gatewayReference) {
        this.gatewayReference = gatewayReference;
    }
    
    String getGatewayReference() {
        return gatewayReference;
    }
    
	/**
	 * merchantId holds whatever setMerchantId or setTagsValid stored last, and that value is what
	 * selectAccount receives.
	 */
	MerchantAccount getMerchantAccount() {
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        PaymentMethod paymentMethod = PaymentMethod.Card;
        // Only CASH and CHEQUE change the method. Every other process type, including
        // CONTACTLESS_VISA and null, looks up a Card account.
        if (processType == ProcessTypeEnum.CASH) {
            paymentMethod = PaymentMethod.Cash;
        } else if (processType == ProcessTypeEnum.CHEQUE) {
            paymentMethod = PaymentMethod.Cheque;
        }
        return properties.getMerchantAccounts().selectAccount(this.merchantId,this.getPartiallyMaskedCardNumber(), paymentMethod, currency);
    }
    
	String getMerchantAccountName() {
        MerchantAccount merchantAccount = getMerchantAccount();
        // Returns null when no account matches or the account has no merchant details.
        return (merchantAccount != null && merchantAccount.getMerchantDetails() != null ? merchantAccount.getMerchantDetails().getName() : null);
    }
	
    void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    String getResponseText() {
        return responseText;
    }

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	void setSignature(Signature signature) {
		this.signature = signature;
	}

	Signature getSignature() {
		return signature;
	}

	void setAuthenticationData(String authenticationData) {
		this.authenticationData = authenticationData;
	}

	String getAuthenticationData() {
		return authenticationData;
	}

	String getFormattedAuthenticationData() {
		return CardDataUtils.addAndFormatAmount(authenticationData, currency.getExponent(), 0L);
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public List<CardHash> getCardHashes() {
		return cardHashes;
	}

	public void setCardHashes(List<CardHash> cardHashes) {
		this.cardHashes = cardHashes;
	}

	boolean isPinRequired() {
		return pinRequired;
	}

	void setPinRequired(boolean pinRequired) {
		this.pinRequired = pinRequired;
	}

    public PurchaseLevel2Data getPurchaseLevel2Data() {
        return purchaseLevel2Data;
    }
    
    public void setPurchaseLevel2Data(PurchaseLevel2Data purchaseLevel2Data) {
        this.purchaseLevel2Data = purchaseLevel2Data;
    }

	/**
	 * The write order here is the parcel format, and the private Parcel constructor reads it back
	 * in the same sequence. interfaceType, tipping, amountType, cardholderName, verified,
	 * purchaseLevel2Data and every field declared from authorisable onward are not written. An
	 * unparcelled copy therefore has those fields at null or false.
	 */
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
        dest.writeString(originalAmount);
        dest.writeString(merchantReference);
        dest.writeSerializable(transactionType);
        dest.writeSerializable(processType);
        dest.writeSerializable(transactionResult);
        dest.writeSerializable(transactionState);
        dest.writeLong(amountMinorUnits);
        dest.writeString(merchantId);
        dest.writeString(operatorId);
        dest.writeSerializable(iccTags);
        // Packs the seven flags in the order the Parcel constructor unpacks them into temp[0] to
        // temp[6].
        dest.writeBooleanArray(new boolean [] {completed, cancelled, reversed, offlineApproved, manualEntry, pinRequired, signatureRequired});
        dest.writeString(cardNumber);
        dest.writeString(cardNumberFallback);
        dest.writeString(approvalCode);
        dest.writeString(gatewayReference);
        dest.writeString(auxiliaryData);
        dest.writeString(responseText);
        dest.writeString(terminalNumber);
        dest.writeString(cardType);
        dest.writeString(referenceNumber);
        dest.writeSerializable(signature);
        dest.writeString(accountType);
        dest.writeString(authenticationData);
        dest.writeString(tacDefault);
        dest.writeString(tacDenial);
        dest.writeString(tacOnline);
        dest.writeSerializable(currency);
		dest.writeString(customerReference);
		// Elements are written with the CardHash Parcelable code and read back through
		// CardHash.CREATOR.
		dest.writeTypedList(cardHashes);
        // This trailing approvalCode is matched by the final read in the Parcel constructor;
        // moving or removing it must be done on both sides together.
        dest.writeString(approvalCode);
	}

	/**
	 * Does not run the main constructor, so iccTags comes only from the parcel, and fields the
	 * parcel does not carry keep their defaults.
	 */
	private TransactionDetails(Parcel in) {
        this.amount = in.readString();
        this.originalAmount = in.readString();
        this.merchantReference = in.readString();
        this.transactionType = (TransactionTypeEnum) in.readSerializable();
        this.processType = (ProcessTypeEnum) in.readSerializable();
        this.transactionResult = (TransactionResultEnum) in.readSerializable();
        this.transactionState = (TransactionStateEnum) in.readSerializable();
        this.amountMinorUnits = in.readLong();
        this.merchantId = in.readString();
        this.operatorId = in.readString();
        this.iccTags = (Vector<ICCTag>) in.readSerializable();
        // The length must stay 7 to match the writer, because Parcel.readBooleanArray throws when
        // the stored length differs from the array passed in.
        boolean [] temp = new boolean [7];
        in.readBooleanArray(temp);
        this.completed = temp[0];
        this.cancelled = temp[1];
        this.reversed = temp[2];
        this.offlineApproved = temp[3];
        this.manualEntry = temp[4];
        this.pinRequired = temp[5];
        this.signatureRequired = temp[6];
        this.cardNumber = in.readString();
        this.cardNumberFallback = in.readString();
        this.approvalCode = in.readString();
        this.gatewayReference = in.readString();
        this.auxiliaryData = in.readString();
       	this.responseText = in.readString();
        this.terminalNumber = in.readString();
        this.cardType = in.readString();
        this.referenceNumber = in.readString();
        this.signature = (Signature) in.readSerializable();
        this.accountType = in.readString();
        this.authenticationData = in.readString();
        this.tacDefault = in.readString();
        this.tacDenial = in.readString();
        this.tacOnline = in.readString();
        this.currency = (Currency) in.readSerializable();
		this.customerReference = in.readString();
		// readTypedList fills the list it is given, so an empty list has to exist before the call.
		this.cardHashes = new ArrayList<CardHash>();
		in.readTypedList(cardHashes, CardHash.CREATOR);
        this.approvalCode = in.readString();
    }

    /**
     * Android finds this public static field named CREATOR to rebuild instances; newArray supports
     * typed arrays of this class.
     */
    public static final Parcelable.Creator<TransactionDetails> CREATOR = new Parcelable.Creator<TransactionDetails>() {
        public TransactionDetails createFromParcel(Parcel in) {
            return new TransactionDetails(in);
        }

        public TransactionDetails[] newArray(int size) {
            return new TransactionDetails[size];
        }
    };

	void setManualEntry(boolean manualEntry) {
		this.manualEntry = manualEntry;
	}

	boolean isManualEntry() {
		return manualEntry;
	}

	/**
	 * Writes the same field as setOffline.
	 */
	void setOfflineApproved(boolean offlineApproved) { this.offlineApproved = offlineApproved; }

	boolean isOfflineApproved() { return offlineApproved; }

	String getSecondaryAmount() {
		// Reads tacDenial, the field that setTacDenial and setSecondaryAmount also write.
		return tacDenial;
	}
	
	String getTacDefault() {
		return tacDefault;
	}
	
	String getTacOnline() {
		return tacOnline;
	}
	
	void setSecondaryAmount(String tacDenial) {
		this.tacDenial = tacDenial;
	}
	
	void setSecondaryAuthCode(String tacDefault) {
		// Writes tacDefault, the same field as setTacDefault.
		this.tacDefault = tacDefault;
	}
	
	void setExtraAmount(String tacOnline) {
		// Writes tacOnline, the same field as setTacOnline.
		this.tacOnline = tacOnline;
	}

    String getCardholderName() {
        return cardholderName;
    }
    
    void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	public Currency getCurrency() {
		return currency;
	}

	void setCurrency(Currency currency) {
		this.currency = currency;
	}

    public ChipDnaMobileTippingEnum getTipping() {
        return tipping;
    }

    public void setTipping(ChipDnaMobileTippingEnum tipping) {
        this.tipping = tipping;
    }
    
    public ChipDnaMobileAmountTypeEnum getAmountType() {
 	       return amountType;
    }

    public void setAmountType(ChipDnaMobileAmountTypeEnum amountType) {
    	this.amountType = amountType;
    }

	public PinPad.InterfaceType getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(PinPad.InterfaceType interfaceType) {
		this.interfaceType = interfaceType;
	}


	/**
	 * Writes the default fields first and then one UTF string, in the order readObject reads them.
	 * As a side effect, a null cardHashes becomes an empty list. writeUTF throws
	 * UTFDataFormatException if the encoded string exceeds 65535 bytes.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        if (cardHashes == null) {
			cardHashes = new ArrayList<CardHash>();
		}
        oos.writeUTF(ChipDnaMobileSerializer.serializeCardHashes(cardHashes));
    }

    /**
     * Any exception while reading or parsing the hash string is swallowed, which leaves cardHashes
     * null. A ClassNotFoundException from defaultReadObject still propagates.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        try {
			cardHashes = ChipDnaMobileSerializer.deserializeCardHashes(ois.readUTF());
		} catch (Exception e) {
		}
    }

    /**
     * Reads the list passed in, which shadows the iccTags field; the field is not consulted.
     * interfaceType must be non-null, and every tag must have a non-null ID and value, or this
     * throws NullPointerException. The Visa contactless branch also sets processType as a side
     * effect.
     */
    String selectCardAid(ArrayList<ICCTag> iccTags) {
    	String selectedAid = null;
		String cardAid = null;
		String cardAid9f06tag = null;
		String afn84tag = null;

		// For a null or empty list the scan is skipped and selectedAid stays null. The contactless
		// checks still run, with all three tag values null.
		if (iccTags!=null && iccTags.size()>0) {
			for (ICCTag tag : iccTags) {
				// IDs are compared case-insensitively as strings such as 0x4F. If an ID occurs
				// more than once, the last occurrence wins because each match overwrites the
				// earlier one.
				if (tag.getID().equalsIgnoreCase("0x4f") ) {
					cardAid = tag.getValue().toUpperCase(Locale.getDefault()); 
					continue;
				}
				if (tag.getID().equalsIgnoreCase("0x9f06") ) {
					cardAid9f06tag = tag.getValue().toUpperCase(Locale.getDefault());  
					continue;
				}
				if (tag.getID().equalsIgnoreCase("0x84") ) {
					afn84tag = tag.getValue().toUpperCase(Locale.getDefault());
					continue;
				}
			}

			// 0x4f wins when it is non-empty; otherwise 0x9f06 is taken as is, possibly null. For
			// example, 0x4f empty and 0x9f06 "ABC" gives "ABC".
			if (cardAid!= null && !cardAid.isEmpty()) {
				selectedAid = cardAid;
			}
			else {
				selectedAid = cardAid9f06tag;
			}
		}

		// For an interface that is not contactless, the value chosen above is returned unchanged.
		if (interfaceType.isContactless()) {
			// if AID starts with Visa RID then use first 14 characters of the 0x9f06 tag
			if (selectedAid!=null && selectedAid.startsWith(CardSchemeID.Visa.getRid()))
			{
				if(cardAid9f06tag != null)
				{
					// substring(0,14) needs at least 14 characters, or it throws
					// StringIndexOutOfBoundsException.
					selectedAid = cardAid9f06tag.substring(0,14);
					setProcessType(ProcessTypeEnum.CONTACTLESS_VISA);
				}
				else
				{
					// without a 0x9f06 tag no AID is selected
					selectedAid = cardAid9f06tag;
				}
			}
			else 
				if ( // AID starts with Mastercard or Maestro RID then use the AID from tag 0x84
						(selectedAid!=null && ( selectedAid.startsWith(CardSchemeID.MasterCard.getRid()) || selectedAid.startsWith(CardSchemeID.Maestro.getRid())))  
						||	CardSchemeID.fromRid(afn84tag)==CardSchemeID.MasterCard
						|| CardSchemeID.fromRid(afn84tag)==CardSchemeID.Maestro
						|| CardSchemeID.fromRid(cardAid)==CardSchemeID.MasterCard
						|| CardSchemeID.fromRid(cardAid)==CardSchemeID.Maestro
						|| CardSchemeID.fromRid(cardAid9f06tag)==CardSchemeID.MasterCard
						|| CardSchemeID.fromRid(cardAid9f06tag)==CardSchemeID.Maestro
					) 	
				{

                    // This branch is also entered when any raw tag maps through fromRid to
                    // MasterCard or Maestro, even if selectedAid lacks their RID prefix. 0x84 is
                    // preferred, then 0x4f; if both are null or empty, selectedAid keeps the value
                    // chosen earlier.
                    if(afn84tag != null && !afn84tag.isEmpty())
                    {
                        selectedAid = afn84tag;
                    }
                    else if(cardAid != null && !cardAid.isEmpty())
                    {
                        selectedAid = cardAid;
                    }
				}
				else 
					if ( // AID starts with Discover or Diners RID then use the AID from tag 0x84
							(selectedAid!=null   && ( selectedAid.startsWith(CardSchemeID.Discover.getRid()) || selectedAid.startsWith(CardSchemeID.Diners.getRid())))  
							||	CardSchemeID.fromRid(afn84tag)==CardSchemeID.Discover
							|| CardSchemeID.fromRid(afn84tag)==CardSchemeID.Diners
						) 	
					{
						// Takes the 0x84 value even when it is null or empty, so the result can be
						// null here although 0x4f was present.
						selectedAid = afn84tag;
				}						
		}
		return selectedAid;
    }

	void setAutoConfirm(boolean autoConfirm) {
		this.autoConfirm = autoConfirm;
	}

	void setDelayOnlineProcessing(boolean delayOnlineProcessing) {
		this.delayOnlineProcessing = delayOnlineProcessing;
	}

	String getCardEaseReference() {
		return cardEaseReference;
	}

	void setCardEaseReference(String cardEaseReference) {
		this.cardEaseReference = cardEaseReference;
	}

	void setPar(String par) {
		this.par = par;
	}

	void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	void setCustomerVaultId(String customerVaultId) {
		this.customerVaultId = customerVaultId;
	}

	/**
	 * The terminal action codes, which MiuraPinPad reads from tags FF0D, FF0E and FF0F.
	 */
	void setTacDefault(String tacDefault) {
		this.tacDefault = tacDefault;
	}

	void setTacDenial(String tacDenial) {
		this.tacDenial = tacDenial;
	}

	String getTacDenial() {
		return tacDenial;
	}

	void setTacOnline(String tacOnline) {
		this.tacOnline = tacOnline;
	}

	void setOffline(boolean offline) {
		// Writes the same field as setOfflineApproved.
		this.offlineApproved = offline;
	}

	void setLastInterface(PinPad.InterfaceType lastInterface) {
		this.lastInterface = lastInterface;
	}

	void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	void setSignatureChecked(boolean signatureChecked) {
		this.signatureChecked = signatureChecked;
	}

	boolean isSignatureVerified() {
		return signatureVerified;
	}

	void setSignatureVerified() {
		// Takes no argument and can only set the flag to true.
		this.signatureVerified = true;
	}

	void setReceiptHeader(String receiptHeader) {
		this.receiptHeader = receiptHeader;
	}

	void setReceiptFooter(String receiptFooter) {
		this.receiptFooter = receiptFooter;
	}

	void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	void setApplicationInfo(String applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	void setAcquirerReference(String acquirerReference) {
		this.acquirerReference = acquirerReference;
	}

	void setSwipeData(String swipeData) {
		this.swipeData = swipeData;
	}

	void markSimulated() {
		this.simulated = true;
	}

	void markContactlessSwipe() {
		this.contactlessSwipe = true;
	}

	void setAdditionalData(String additionalData) {
		this.auxiliaryData = additionalData;
	}

	void setAuthorisationTime(String authorisationTime) {
		this.authorisationTime = authorisationTime;
	}

	void setContactlessData(String contactlessData) {
		this.contactlessData = contactlessData;
	}

	/**
	 * The AID the card was read with, chosen as selectCardAid does; setTagsValid keeps it where
	 * MiuraPinPad keeps it (merchantId).
	 */
	String validateTags(ArrayList<ICCTag> iccTags) {
		// Adds no checking of its own and returns exactly what selectCardAid returns, including
		// its side effect on processType.
		return selectCardAid(iccTags);
	}

	void setTagsValid(String aid) {
		// Because this overwrites merchantId, a later getMerchantAccount call looks up accounts
		// using the AID.
		setMerchantId(aid);
	}
}
