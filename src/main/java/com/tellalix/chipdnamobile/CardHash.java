/*
 * Holds a card hash value along with its scope and the source that produced it, and can be sent
 * through a Parcel. writeToParcel writes scope, then source, both as serializable enums, then the
 * value, and the Parcel constructor reads them back in that same order. A null scope or source
 * passes through the Parcel as null.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

public class CardHash implements Parcelable {

    private Scope scope;
    private Source source;
    private String value;

    public enum Scope {
        Unknown(0x00),
        Terminal(0x01),
        TerminalGroup(0x02),
        Merchant(0x03),
        Client(0x04),
        Processor(0x05),
        Territory(0x06),
        PaymentDeviceModel(0x07),
        PaymentDeviceManufacturer(0x08),
        TokenPaymentCompatible(0x09),
        /**
         * The codes are hex literals, so Platform's code 0x10 is 16, not 10.
         */
        Platform(0x10);

        private int code;

        Scope(int code) {
            this.code = code;
        }

        /**
         * Returns the numeric code given in the constant's declaration, not its ordinal.
         */
        int getCode() {
            return code;
        }
    }

    public enum Source {
        Unknown,
        Platform,
        PaymentDevice
    }

    CardHash(String value, Scope scope, Source source) {
        this.value = value;
        this.scope = scope;
        this.source = source;
    }

    public String getValue() {
        return value;
    }

    public Scope getScope() {
        return scope;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(scope);
        dest.writeSerializable(source);
        dest.writeString(value);
    }

    public static final Creator<CardHash> CREATOR = new Creator<CardHash>() {
        @Override
        public CardHash createFromParcel(Parcel source) {
            return new CardHash(source);
        }

        @Override
        public CardHash[] newArray(int size) {
            return new CardHash[size];
        }
    };

    public CardHash(Parcel in) {
        scope = (Scope) in.readSerializable();
        source = (Source) in.readSerializable();
        value = in.readString();
    }
}
