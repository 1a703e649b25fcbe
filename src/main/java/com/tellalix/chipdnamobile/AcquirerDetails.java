/*
 * Holds an acquirer's id, name and code. Objects are built either from a name plus a string map or
 * from a Parcel, and can be sent through Android Parcels or Java serialization.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

@SuppressWarnings("serial")
class AcquirerDetails implements Parcelable, Serializable {
    private String id;
    private String name;
    private String code;

    private class MapKeys {
        static final String ID = "id";
        static final String CODE = "code";
    }

    /**
     * Reads the "id" and "code" entries from the map; a missing key leaves that field null. The
     * map itself is not kept.
     */
    AcquirerDetails(String name, HashMap<String, String> map) {
        this.name = name;
        id = map.get(MapKeys.ID);
        code = map.get(MapKeys.CODE);
    }

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: id, name, code. Changing one
     * order without the other mixes up the fields.
     */
    AcquirerDetails(Parcel in) {
        id = in.readString();
        name = in.readString();
        code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int desiredFlags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(code);
    }

    public static final Parcelable.Creator<AcquirerDetails> CREATOR = new Parcelable.Creator<AcquirerDetails>() {
        @Override
        public AcquirerDetails createFromParcel(Parcel in) {
            return new AcquirerDetails(in);
        }

        @Override
        public AcquirerDetails[] newArray(int size) {
            return new AcquirerDetails[size];
        }
    };

    private static final long serialVersionUID = -4999084117480016263L;
}
