/*
 * Tests build receipts from one chip sale template, and the currency picks the layout: GBP yields
 * a CemReceipt, USD a UsReceiptData. They check field values, their order and priority in
 * getSequencedFields, and the printed merchant and customer copies. The signature line appears
 * only on the merchant copy of an approved sale that needs a signature. setUp opens the store and
 * properties before any receipt is built, and the last test round-trips a US receipt through an
 * Android Parcel.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.tellalix.ICCTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

/**
 * The receipt data a sale's result carries (ReceiptBuilder.create, as PinPad.registerTransaction
 * builds it).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptDataTest {

    /**
     * The dotted signature line; whether the text contains it shows whether a signature block was
     * printed.
     */
    private static final String SIGNATURE_LINE = ".............................";

    @Before
    public void setUp() throws Throwable {
        PropertyStore.initialise("password", RuntimeEnvironment.getApplication());
        ChipDnaMobileProperties.initialise();
    }

    /**
     * A fixed chip sale: its 1234 prints as 12.34 with the currency's 2 decimals, plus the card
     * number, auth code AB1234 and reference SALE-1. It carries the AID in tag 0x4F and the
     * terminal verification result in tag 0x95, and needs a signature unless a test clears that.
     */
    private static TransactionDetails chipSale(Currency currency, TransactionResultEnum result) {
        TransactionDetails details = new TransactionDetails("1234", 0, currency, null, "22160039", "4761739001010010",
                "AB1234", null, "SALE-1", result, TransactionStateEnum.Committed, ProcessTypeEnum.ICC,
                TransactionTypeEnum.SALE, "1234");
        details.addIccTag(new ICCTag("0x4F", "A0000000031010"));
        details.addIccTag(new ICCTag("0x95", "0000008000"));
        details.setSignatureRequired(true);
        return details;
    }

    @Test
    public void approvedSignatureSaleListsItsFieldsInOrderAndSignatureLineOnMerchantCopyOnly() {
        ReceiptBuilder receipt = ReceiptBuilder.create(chipSale(new Currency("826", "£", "GBP", 2), TransactionResultEnum.Approved));
        assertTrue(receipt instanceof CemReceipt);

        Map<String, ReceiptField> fields = receipt.getSequencedFields();
        ArrayList<String> ids = new ArrayList<>(fields.keySet());
        assertEquals("SALE", fields.get(ReceiptFieldKey.TRANSACTION_TYPE).getValue());
        // Only the last four card digits show; the other twelve are masked.
        assertEquals("************0010", fields.get(ReceiptFieldKey.MASKED_CARD_NUMBER).getValue());
        assertEquals("A0000000031010", fields.get(ReceiptFieldKey.APPLICATION_ID).getValue());
        assertEquals("SIGNATURE VERIFIED", fields.get(ReceiptFieldKey.CVM).getValue());
        assertEquals("AB1234", fields.get(ReceiptFieldKey.AUTH_CODE).getValue());
        assertEquals("12.34", fields.get(ReceiptFieldKey.TRANSACTION_TOTAL).getValue());
        assertEquals("APPROVED", fields.get(ReceiptFieldKey.TRANSACTION_RESULT).getValue());
        assertTrue(ids.indexOf(ReceiptFieldKey.TRANSACTION_TOTAL) < ids.indexOf(ReceiptFieldKey.TRANSACTION_RESULT));
        // A field's priority is its 1-based position in the sequenced map, so the field at index n
        // has priority n+1.
        assertEquals(ids.indexOf(ReceiptFieldKey.TRANSACTION_RESULT) + 1, fields.get(ReceiptFieldKey.TRANSACTION_RESULT).getPriority());

        String merchantCopy = receipt.getReceiptText(true);
        String customerCopy = receipt.getReceiptText(false);
        // A GBP total prints with the symbol alone.
        assertTrue(merchantCopy.contains("Total: £12.34\n"));
        assertTrue(merchantCopy.contains(SIGNATURE_LINE));
        assertTrue(merchantCopy.endsWith("MERCHANT COPY\n"));
        assertFalse(customerCopy.contains(SIGNATURE_LINE));
        assertTrue(customerCopy.endsWith("CUSTOMER COPY\n"));
        // The full card number appears nowhere on the merchant copy.
        assertFalse(merchantCopy.contains("4761739001010010"));
    }

    @Test
    public void declinedSaleHasNoSignatureLine() {
        ReceiptBuilder receipt = ReceiptBuilder.create(chipSale(new Currency("826", "£", "GBP", 2), TransactionResultEnum.Declined));

        assertEquals("DECLINED", receipt.getSequencedFields().get(ReceiptFieldKey.TRANSACTION_RESULT).getValue());
        assertFalse(receipt.getReceiptText(true).contains(SIGNATURE_LINE));
    }

    @Test
    public void pinVerifiedSaleHasNoSignatureLine() {
        TransactionDetails details = chipSale(new Currency("826", "£", "GBP", 2), TransactionResultEnum.Approved);
        details.setSignatureRequired(false);
        // With no signature required and the sale marked completed, the CVM reads PIN VERIFIED and
        // no signature block is printed.
        details.markCompleted();
        ReceiptBuilder receipt = ReceiptBuilder.create(details);

        assertEquals("PIN VERIFIED", receipt.getSequencedFields().get(ReceiptFieldKey.CVM).getValue());
        assertFalse(receipt.getReceiptText(true).contains(SIGNATURE_LINE));
    }

    @Test
    public void usDollarSaleGetsTheUsLayoutWithChipDataAfterTheAid() {
        ReceiptBuilder receipt = ReceiptBuilder.create(chipSale(new Currency("840", "$", "USD", 2), TransactionResultEnum.Approved));
        assertTrue(receipt instanceof UsReceiptData);

        ArrayList<String> ids = new ArrayList<>(receipt.getSequencedFields().keySet());
        // In the US layout the verification result directly follows the AID, and the auth mode
        // directly follows the CVM.
        assertEquals(ids.indexOf(ReceiptFieldKey.APPLICATION_ID) + 1, ids.indexOf(ReceiptFieldKey.TERMINAL_VERIFICATION_RESULT));
        assertEquals(ids.indexOf(ReceiptFieldKey.CVM) + 1, ids.indexOf(ReceiptFieldKey.AUTH_MODE));
        assertEquals("ISSUER", receipt.getSequencedFields().get(ReceiptFieldKey.AUTH_MODE).getValue());
        // A US total puts the currency code before the symbol, unlike the GBP layout.
        assertTrue(receipt.getReceiptText(false).contains("Total: USD$12.34\n"));
    }

    @Test
    public void heartlandOfflineDeclineRebuiltFromItsParcelStillLeavesOutTheTacLines() {
        TransactionDetails details = chipSale(new Currency("840", "$", "USD", 2), TransactionResultEnum.Declined);
        // Flagged offline approved while its result is declined, with three TAC values set.
        details.setOfflineApproved(true);
        details.setTacDefault("DC4000A800");
        details.setTacDenial("0010000000");
        details.setTacOnline("DC4004F800");
        UsHeartlandReceiptData receipt = new UsHeartlandReceiptData(details);
        Parcel parcel = Parcel.obtain();
        receipt.writeToParcel(parcel, 0);
        // Rewinds to 0 so createFromParcel reads from the start; otherwise reading would begin at
        // the end of the written data.
        parcel.setDataPosition(0);

        UsHeartlandReceiptData restored = (UsHeartlandReceiptData) UsHeartlandReceiptData.CREATOR7.createFromParcel(parcel);
        String text = restored.getReceiptText(true);
        assertTrue(text.contains("0000008000"));
        // The value from tag 0x95 still prints after the round trip, while none of the three TAC
        // values does.
        assertFalse(text.contains("DC4000A800") || text.contains("0010000000") || text.contains("DC4004F800"));
    }
}
