package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used for retrieving the account information of a merchant.
 */
class MerchantAccount implements Parcelable, Serializable
{
    /**
     * Element names are matched case-insensitively in parse and parseElement.
     */
    private static final String MERCHANT_ACCOUNT_XML = "MerchantAccount";
    private static final String MERCHANT_XML = "Merchant";
    private static final String ACQUIRER_XML = "Acquirer";
    private static final String PROVIDER_XML = "Provider";

    private static final String TRANSACTION_TYPE_XML = "TransactionType";
    private static final String CARD_SCHEME_XML = "CardScheme";

    private static final String CURRENCY_XML = "Currency";

    private MerchantDetails merchantDetails;
    private AcquirerDetails acquirerDetails;
    private ProviderDetails providerDetails;

    /**
     * Package-visible lists that parseElement appends to; they are never null after either
     * constructor.
     */
    ArrayList<MerchantCardScheme> cardSchemes;
    ArrayList<MerchantTransactionType> transactionTypes;
    ArrayList<Currency> currencies;

    private static final long serialVersionUID = 6204085571128427604L;

    /**
     * Instantiate a <code>MerchantAccount</code> object.
     */
    MerchantAccount()
    {
        cardSchemes = new ArrayList<MerchantCardScheme>();
        transactionTypes = new ArrayList<MerchantTransactionType>();
        currencies = new ArrayList<Currency>();
    }

    /**
     * This is the main parser for the <code>MerchantAccount</code> object. It uses an XmlPullParser to step
     * through the parameters and creates objects for each nested element of interest.
     * @param parser The parser that has been initialised with the XML string to evaluate.
     * @return <code>true</code> if parsed successfully.
     */
    boolean parse(XmlPullParser parser)
    {
        try
        {
            // The parser must already be positioned on the MerchantAccount element; any other name
            // gives false with nothing read. A null name, as at document start, throws
            // NullPointerException.
            int eventType = parser.getEventType();
            String eventName = parser.getName();


            if (eventName.equalsIgnoreCase(MERCHANT_ACCOUNT_XML))
            {
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        parseElement(parser);
                    }

                    else if (eventType == XmlPullParser.END_TAG)
                    {
                        if(parser.getName().equalsIgnoreCase(MERCHANT_ACCOUNT_XML))
                        {
                            // Stops at the matching end tag, so whatever follows is left for the
                            // caller's parser.
                            return true;
                        }
                    }

                    eventType = parser.next();
                }
                // Reaching end of document without the closing tag still counts as success.
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (XmlPullParserException e)
        {
            // Parse errors give false, but elements read before the error stay in this object.
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    HashMap<String, String> readAttributes(XmlPullParser parser)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        for(int i = 0; i < parser.getAttributeCount(); i++)
        {
            params.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return params;
    }

    /**
     * Called on a START_TAG. nextText reads the element's text and moves the parser to its end
     * tag. Unknown elements are skipped without being consumed, so their children are visited in
     * turn.
     */
    void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        HashMap<String, String> attributes = new HashMap<String, String>();
        if(parser.getAttributeCount() > 0)
        {
            attributes = readAttributes(parser);
        }
        if (parser.getName().equalsIgnoreCase(MERCHANT_XML))
        {
            // A repeated Merchant, Acquirer or Provider element overwrites the earlier one.
            // Repeated scheme, type and currency elements are all kept.
            merchantDetails = new MerchantDetails(parser.nextText(), attributes);
        }
        else if (parser.getName().equalsIgnoreCase(ACQUIRER_XML))
        {
            acquirerDetails = new AcquirerDetails(parser.nextText(), attributes);
        }
        else if (parser.getName().equalsIgnoreCase(PROVIDER_XML))
        {
            providerDetails = new ProviderDetails(parser.nextText(), attributes);
        }
        else if (parser.getName().equalsIgnoreCase(TRANSACTION_TYPE_XML))
        {
            transactionTypes.add(new MerchantTransactionType(parser.nextText(), attributes));
        }
        else if (parser.getName().equalsIgnoreCase(CARD_SCHEME_XML))
        {
            cardSchemes.add(new MerchantCardScheme(parser.nextText(), attributes));
        }
        else if (parser.getName().equalsIgnoreCase(CURRENCY_XML))
        {
            currencies.add(new Currency(attributes));
        }
    }

    /**
     * Checks whether a payment method is supported in the <code>MerchantAccount</code> object.
     * @param method <code>PaymentMethod</code> object representing the payment method to check.
     * @return <code>true</code> if the payment method is supported, <code>false</code> otherwise.
     */
    boolean supportsPaymentMethod(PaymentMethod method)
    {
        // Counts cash and cheque schemes so that card support means at least one other scheme. For
        // example, schemes {Cash, Visa} give size 2, count 1, so Card is supported.
        int cashChequeCount = 0;
        for(MerchantCardScheme cs : cardSchemes)
        {
            if(cs.getCardScheme() == CardSchemeID.Cash)
            {
                cashChequeCount++;
                if(method == PaymentMethod.Cash)
                {
                    return true;
                }
            }
            if(cs.getCardScheme() == CardSchemeID.Cheque)
            {
                cashChequeCount++;
                if(method == PaymentMethod.Cheque)
                {
                    return true;
                }
            }
        }

        if(cardSchemes.size() > cashChequeCount)
        {
            if(method == PaymentMethod.Card)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether a currency is supported in the <code>MerchantAccount</code> object.
     * @param currency A <code>Currency</code> object representing the currency to check.
     * @return <code>true</code> if the currency is supported, <code>false</code> otherwise.
     */
    boolean supportsCurrency(Currency currency)
    {
        if(currency == null)
        {
            return false;
        }
        // Matched by character code against the account's currencies.
        Currency currencyMatch = ChipDnaMobileUtils.findCurrencyByCode(currency.getCharCode(), currencies);
        return currencyMatch != null;
    }

    /**
     * Checks whether a card scheme is supported in the <code>MerchantAccount</code> object.
     * @param cardSchemeRid A rid <code>String</code> representing the card scheme to check.
     * @return - <code>true</code> if the card scheme is supported, <code>false</code> otherwise.
     */
    boolean supportsCardScheme(String cardSchemeRid)
    {
        return hasCardScheme(CardSchemeID.fromRid(cardSchemeRid));
    }

    /**
     * Checks whether a card scheme is supported in the <code>MerchantAccount</code> object.
     * @param cardSchemeCode A card scheme code <code>String</code> representing of the card scheme to
     *                       check.
     * @return <code>true</code> if the card scheme is supported, <code>false</code> otherwise.
     */
    boolean supportsCardSchemeCode(String cardSchemeCode)
    {
        return hasCardScheme(CardSchemeID.fromCardNumber(cardSchemeCode));
    }

    boolean hasCardScheme(CardSchemeID cardSchemeID)
    {
        return findCardScheme(cardSchemeID) != null;
    }

    MerchantCardScheme findCardScheme(CardSchemeID cardSchemeID)
    {
        // Returns the first scheme with this id, or null when none matches or the id is null.
        if(cardSchemeID == null)
        {
            return null;
        }
        for(MerchantCardScheme cs : cardSchemes)
        {
            if(cs.getCardScheme() == cardSchemeID)
            {
                return cs;
            }
        }
        return null;
    }

    MerchantDetails getMerchantDetails()
    {
        return merchantDetails;
    }

    AcquirerDetails getAcquirerDetails()
    {
        return acquirerDetails;
    }

    ProviderDetails getProviderDetails()
    {
        return providerDetails;
    }

    /*
    * Creating objects out of the Parcel.
    */
    private MerchantAccount(Parcel p)
    {
        // Reads must stay in the same order as writeToParcel.
        merchantDetails = p.readParcelable(MerchantDetails.class.getClassLoader());
        acquirerDetails = p.readParcelable(AcquirerDetails.class.getClassLoader());
        providerDetails = p.readParcelable(ProviderDetails.class.getClassLoader());

        cardSchemes = new ArrayList<MerchantCardScheme>();
        transactionTypes = new ArrayList<MerchantTransactionType>();
        currencies = new ArrayList<Currency>();

        // Each list is read with its element class's loader so app classes can be found.
        p.readList(cardSchemes, MerchantCardScheme.class.getClassLoader());
        p.readList(transactionTypes, MerchantTransactionType.class.getClassLoader());
        p.readList(currencies, Currency.class.getClassLoader());
    }

    /**
     * Creates a new instance of <code>MerchantAccount</code>.
     */
    public static Parcelable.Creator<MerchantAccount> CREATOR = new Parcelable.Creator<MerchantAccount>()
    {
        @Override
        public MerchantAccount createFromParcel(Parcel p)
        {
            return new MerchantAccount(p);
        }

        @Override
        public MerchantAccount[] newArray(int count)
        {
            return new MerchantAccount[count];
        }
    };

    /**
     * Parcelable method to describe the contents of the <code>Parcelable</code> object.
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parcelable method to write the <code>MerchantAccount</code> instance to a <code>Parcel</code>.
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel p, int flags)
    {
        // Field order here defines the parcel layout read by the private constructor.
        p.writeParcelable(merchantDetails, flags);
        p.writeParcelable(acquirerDetails, flags);
        p.writeParcelable(providerDetails, flags);

        p.writeList(cardSchemes);
        p.writeList(transactionTypes);
        p.writeList(currencies);
    }
}
