/*
 * Holds one card-scheme entry of a merchant account: the scheme ID, the card type ID and the
 * display name. The XML constructor takes the element text as the name and parses the id and type
 * attributes as decimal integers. A missing attribute or non-numeric value makes Integer.parseInt
 * throw.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

class MerchantCardScheme implements Parcelable, Serializable
{
    public static final Parcelable.Creator<MerchantCardScheme> CREATOR = new Parcelable.Creator<MerchantCardScheme>()
    {
        @Override
        public MerchantCardScheme createFromParcel(Parcel p)
        {
            return new MerchantCardScheme(p);
        }

        @Override
        public MerchantCardScheme[] newArray(int count)
        {
            return new MerchantCardScheme[count];
        }
    };

    private class SchemeAttributes
    {
        static final String ID_ATTRIBUTE = "id";
        static final String TYPE_ATTRIBUTE = "type";
    }

    private CardSchemeID cardScheme;
    private CardTypeID cardType;
    private String schemeName;

    private static final long serialVersionUID = 478421153328987839L;

    MerchantCardScheme(String schemeName, HashMap<String, String> params)
    {
        this.schemeName = schemeName;
        cardScheme = CardSchemeID.fromSchemeId(Integer.parseInt(params.get(SchemeAttributes.ID_ATTRIBUTE)));
        cardType = CardTypeID.fromTypeId(Integer.parseInt(params.get(SchemeAttributes.TYPE_ATTRIBUTE)));
    }

    CardSchemeID getCardScheme()
    {
        return cardScheme;
    }

    CardTypeID getCardType()
    {
        return cardType;
    }

    String getSchemeName()
    {
        return schemeName;
    }

    /**
     * Parcel fields are positional, so the read order (scheme int, type int, name) must match
     * writeToParcel exactly.
     */
    private MerchantCardScheme(Parcel p)
    {
        cardScheme = CardSchemeID.fromSchemeId(p.readInt());
        cardType = CardTypeID.fromTypeId(p.readInt());
        schemeName = p.readString();
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags)
    {
        // getCardSchemeID and getCardTypeID give the ints that fromSchemeId and fromTypeId turn
        // back into IDs when the Parcel is read.
        p.writeInt(cardScheme.getCardSchemeID());
        p.writeInt(cardType.getCardTypeID());
        p.writeString(schemeName);
    }


}
