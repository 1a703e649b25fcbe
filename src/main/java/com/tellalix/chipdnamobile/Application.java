/*
 * Stores a card application's name and priority. It can be passed as a Parcel or serialized, and
 * it sorts by priority.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A card application with its name and priority.
 */
@SuppressWarnings("serial")
public class Application implements Parcelable, Serializable, Comparable<Application> {

    private String name;
    private int priority;

    Application(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    /**
     * Reads name then priority, which is the order writeToParcel writes them.
     */
    protected Application(Parcel in) {
        name = in.readString();
        priority = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(priority);
    }

    /**
     * Retrieves the application name
     *
     * @return the application name
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieves the application priority. Applications compare in ascending order of this value.
     *
     * @return the application priority
     */
    public int getPriority() {
        return priority;
    }

    public static final Parcelable.Creator<Application> CREATOR = new Parcelable.Creator<Application>() {
        @Override
        public Application createFromParcel(Parcel source) {
            return new Application(source);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };

    @Override
    public int compareTo(Application another) {
        // A negative result means this application sorts first. For example, priority 1 against 3
        // gives -2, so priority 1 comes before 3.
        return this.getPriority() - another.getPriority();
    }
}
