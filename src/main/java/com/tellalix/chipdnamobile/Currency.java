package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/** Represents a monetary currency.  */
public class Currency implements Parcelable, Serializable {

    private static final long serialVersionUID = 479272012289729658L;

    /** The numeric code. For example, the numeric code for GBP is 826. */
    private String numericCode;
    /** The currency symbol. For example, the currency symbol for EUR is &#8364. */
    private String symbol;
    /** The three-letter alphabetic code. For example, the alphabetic code for GBP is GBP. */
    private String charCode;
    /** The exponent. */
    private int exponent;

    private class MapKeys {
        final static String NUMERIC_CODE_KEY = "numeric-code";
        final static String CHAR_CODE_KEY = "char-code";
        final static String EXPONENT_KEY = "exponent";
        final static String SYMBOL_KEY = "symbol";
    }

	/** Creates a copy of the specified currency. */
    Currency(Currency aCurrency) {
        this(aCurrency.numericCode, aCurrency.symbol, aCurrency.charCode, aCurrency.exponent);
    }

	/** Creates a new instance.
	 * @param aNumericCode The numeric code.
	 * @param aSymbol The currency symbol.
	 * @param aCharCode The three-letter alphabetic code.
	 * @param anExponent The exponent used to specify the conversion from the integer value of the transaction
	 *                   amount into the same value in the major unit of currency, for example, 100 pence to one pound.
	 */
    Currency(String aNumericCode, String aSymbol, String aCharCode, int anExponent) {

        setNumericCode(aNumericCode);
        this.symbol = aSymbol;
        this.charCode = aCharCode;
        this.exponent = anExponent;
    }

	/** Creates an instance from a map containing all of the properties as a list of keys and respective values.
	 * @param aMap The map.
	 */
    Currency(HashMap<String,String> aMap) {

        // Integer.parseInt throws NumberFormatException if the exponent entry is missing or not a
        // number.
        setNumericCode(aMap.get(MapKeys.NUMERIC_CODE_KEY));
        this.symbol = aMap.get(MapKeys.SYMBOL_KEY);
        this.charCode = aMap.get(MapKeys.CHAR_CODE_KEY);
        this.exponent = Integer.parseInt(aMap.get(MapKeys.EXPONENT_KEY));
    }

    private void setNumericCode(String aCode) {

        this.numericCode = aCode;

        if (this.numericCode != null && (this.numericCode.length() < 3)) {

            // Left-pads short codes with zeros to three digits, for example "36" becomes "036".
            // Longer codes are kept as given.
            this.numericCode = ChipDnaMobileUtils.padLeft(aCode, '0', 3);
        }
    }

    /** Retrieves the numeric currency code.
     * @return The numeric currency code.
     */
    String getNumericCode() {
        return this.numericCode;
    }

    /** Retrieves the currency symbol.
     * @return The currency symbol.
     */
    public String getSymbol() {

        return this.symbol;
    }

    /** Retrieves the three-letter alphabetic code.
     * @return The three-letter alphabetic code.
     */
    public String getCharCode() {

        return this.charCode;
    }

    /** Retrieves the exponent.
     * @return The exponent.
     */
    public int getExponent() {

        return this.exponent;
    }

    public static final Parcelable.Creator<Currency> CREATOR
            = new Parcelable.Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };

    /** Returns the hash code for this currency.
     * @return The hash code for this currency.
     */
    @Override
    public int hashCode() {

        // Uses the same fields as equals, so equal currencies give equal hashes.
        int result = 17;

        result = 31 * result + ((this.charCode == null) ? 0 : this.charCode.hashCode());
        result = 31 * result + ((this.numericCode == null) ? 0 : this.numericCode.hashCode());
        result = 31 * result + ((this.symbol == null) ? 0 : this.symbol.hashCode());
        result = 31 * result + this.exponent;

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order must match the read order in Currency(Parcel).
        dest.writeString(this.numericCode);
        dest.writeString(this.symbol);
        dest.writeString(this.charCode);
        dest.writeInt(this.exponent);
    }

    /**
     * Assigns the fields directly, so no padding is applied. Values written from padded instances
     * are already three digits.
     */
    private Currency(Parcel in) {

        this.numericCode = in.readString();
        this.symbol = in.readString();
        this.charCode = in.readString();
        this.exponent = in.readInt();
    }

    /** Returns a value indicating whether this Currency is equal to the specified object.
     * @param aObject The object to compare with this Currency.
     * @return True if the specified object is a Currency whose data is the same as this instance's; false otherwise.
     */
    @Override
    public boolean equals(Object aObject)
    {
        // Any Currency subclass may compare equal, since instanceof is used.
        if ((aObject == null) || (aObject instanceof Currency == false)) {

            return false;
        }

        return matches((Currency)aObject);
    }

    private boolean matches(Currency anOther)
    {
        if ((this.charCode == null) ||
                (this.charCode.equals(anOther.charCode) == false)) {

            return false;
        }

        if ((this.numericCode == null) ||
                (this.numericCode.equals(anOther.numericCode) == false)) {

            return false;
        }

        // Two null symbols match. A null on one side only does not.
        if ((this.symbol != null) || (anOther.symbol != null))
        {
            if ((this.symbol == null) ||
                    (this.symbol.equals(anOther.symbol) == false)) {

                return false;
            }
        }

        return (this.exponent == anOther.exponent);
    }
}
