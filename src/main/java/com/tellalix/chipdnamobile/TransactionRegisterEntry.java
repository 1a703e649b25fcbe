/*
 * Holds one record of a transaction register. It records when the entry was registered, the amount
 * and gratuity as strings, the currency, and the register's own type, state, result and completion
 * enums. It also holds the full TransactionDetails, completion and offline-queue data, and status
 * or error text. Most members are plain getters and setters. setTypeFromEnum translates the SDK's
 * TransactionTypeEnum into the register's TransactionType. Tokens are kept as a list, flattened to
 * one comma-separated string by joinTokens and rebuilt by parseTokens.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

class TransactionRegisterEntry {

    /**
     * Kept separate from TransactionTypeEnum. setTypeFromEnum maps onto the three values other
     * than Unknown.
     */
    enum TransactionType {
        Unknown,
        Sale, 
        Refund,
        AccountVerification
    }
    
    enum TransactionState {
        Unknown,
        Authorised,
        PartiallyConfirmed,
        Confirmed,
        Voided,
		Delayed
    }

	enum CompletionState {
		Unknown,
		RequestDeleted,     // The Completion request has been deleted
		RequestProcessed,   // The Completion request has been processed
	}
	
    enum CompletionDetailsType {
		Unknown,
		Offline,
		DeferredAuth,
		Void,
		Conf,
		VoiceReferral,
		DelayOnline
    }

    enum TransactionResult {
        Unknown,
        Approved,
        Declined,
        PartialApproval,
        Voided
    }

    private long registeredAt;
    private String userReference;
    private String amount;
    private String gratuity;
    private String environment;
	/**
	 * Package-private, so other classes in the package can read or replace it directly. It is null
	 * until setTokens or parseTokens assigns it.
	 */
	List<String> tokens;
    private Currency currency;
    private TransactionState state;
    private TransactionType type;
    private TransactionDetails details;
    private CompletionDetails completionDetails;
    private OfflineQueueEntry offlineQueueEntry;
    private TransactionResult result;
    private boolean flagged;
    private String failureReason;
    private String statusMessage;
    private String errorCode;
    private CompletionState completionState;
    private String completionReceipt;
    /**
     * Kept with the entry while it is in memory; the register table has no column for these two,
     * the serialized details carry the transaction.
     */
    private String transactionId;
    private CardHash cardHash;
    
    public CompletionState getCompletionState() {
		return completionState;
	}

	public void setCompletionState(CompletionState completionState) {
		this.completionState = completionState;
	}

	public String getCompletionReceipt() {
		return completionReceipt;
	}

	public void setCompletionReceipt(String completionReceipt) {
		this.completionReceipt = completionReceipt;
	}

	String getErrorCode() {
        return errorCode;
    }

    void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    long getRegisteredAt() {
        return registeredAt;
    }

    void setRegisteredAt(long registeredAt) {
        this.registeredAt = registeredAt;
    }

    String getUserReference() {
        return userReference;
    }

    void setUserReference(String userReference) {
        this.userReference = userReference;
    }

    String getAmount() {
        return amount;
    }

    void setAmount(String amount) {
        this.amount = amount;
    }

    String getGratuity() {
        return gratuity;
    }

    void setGratuity(String gratuity) {
        this.gratuity = gratuity;
    }

    String getEnvironment() {
        return environment;
    }

    void setEnvironment(String environment) {
        this.environment = environment;
    }

    Currency getCurrency() {
        return currency;
    }

    void setCurrency(Currency currency) {
        this.currency = currency;
    }

    TransactionState getState() {
        return state;
    }

    void setState(TransactionState state) {
        this.state = state;
    }

    TransactionType getType() {
        return type;
    }

    /**
     * Any other value, null included, leaves type as it was. For example, an entry already typed
     * Sale stays Sale rather than becoming Unknown.
     */
    void setTypeFromEnum(TransactionTypeEnum transactionType)
    {
        if(transactionType == TransactionTypeEnum.SALE) type = TransactionType.Sale;
        if(transactionType == TransactionTypeEnum.REFUND) type = TransactionType.Refund;
        if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) type = TransactionType.AccountVerification;
    }

    void setType(TransactionType type) {
        this.type = type;
    }

    TransactionDetails getDetails() {
        return details;
    }

    void setDetails(TransactionDetails details) {
        this.details = details;
    }

    CompletionDetails getCompletionDetails() {
        return completionDetails;
    }

    void setCompletionDetails(CompletionDetails completionDetails) {
        this.completionDetails = completionDetails;
    }

    OfflineQueueEntry getOfflineQueueEntry() {
        return offlineQueueEntry;
    }

    void setOfflineQueueEntry(OfflineQueueEntry offlineQueueEntry) {
        this.offlineQueueEntry = offlineQueueEntry;
    }

    TransactionResult getResult() {
        return result;
    }

    void setResult(TransactionResult result) {
        this.result = result;
    }

    boolean isFlagged() {
        return flagged;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    String getFailureReason() {
        return failureReason;
    }

    void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    String getStatusMessage() {
        return this.statusMessage;
    }

    void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

	List<String> getTokens() {
		return tokens;
	}
	
	void setTokens(List<String> tokens ) {
		this.tokens = tokens;
	}
	
	/**
	 * ["a","b","c"] gives "a,b,c", and a single token gives no comma. A null or empty list gives
	 * "". A null element is appended as the text "null". A token containing a comma does not
	 * survive a round trip through parseTokens, which splits it into several tokens.
	 */
	String joinTokens() {
		String output = "";
		if (tokens==null || tokens.size() == 0) {
			return output;
		}
		
		for(int tokenCount=0; tokenCount<tokens.size(); tokenCount++) {
			if (tokenCount == tokens.size()-1) {
				output = output + tokens.get(tokenCount);
			} else {
				output = output + tokens.get(tokenCount) + ",";
			}
		}
		return output;
	}

    /**
     * A null or empty input replaces the list with a new empty one. Any other input is appended to
     * the existing list without clearing it, so parsing the same string twice duplicates entries.
     */
    void parseTokens(String joinedTokens) {
        if (joinedTokens == null || joinedTokens.length() == 0) {
            tokens = new ArrayList<String>();
            return;
        }

        if (tokens == null) {
            tokens = new ArrayList<String>();
        }

        // String.split drops trailing empty pieces, and the length check below skips the rest. For
        // example, ",a,,b," adds only "a" and "b".
        String[] allTokens = joinedTokens.split(",");
        for(String tok : allTokens) {
            if (tok.length() > 0) {
                tokens.add(tok);
            }
        }
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }


    void setCardHash(CardHash cardHash) {
        this.cardHash = cardHash;
    }
}
