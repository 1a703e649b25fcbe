/*
 * Holds the details kept for a completion (auth code, reference, card mask, completion type, ICC
 * tags and extended properties) and supports Java serialization. The extended properties sit in a
 * transient list. writeObject copies them into name/value SerializableExtendedProperty objects
 * before default serialization. readObject rebuilds ExtendedProperty objects from those copies.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class CompletionDetails implements Serializable {
    private static final long serialVersionUID = -1L;

    private String authCode;

    private String reference;

    private String cardMask;

    /**
     * Transient, so default serialization skips it; it is carried through serializedProperties
     * instead.
     */
    private transient List<ExtendedProperty> extendedProperties;

    private TransactionRegisterEntry.CompletionDetailsType completionType;

    /**
     * Written by default serialization, so any element that is not serializable makes the write
     * fail with NotSerializableException.
     */
    private List<ICCTag> tags;

    /**
     * Used only during serialization: writeObject fills it and readObject reads it back.
     */
    private List<SerializableExtendedProperty> serializedProperties;

    List<ICCTag> getTags() {
	return this.tags;
    }

    void setTags(List<ICCTag> tags) {
	this.tags = tags;
    }

    void setAuthCode(String anAuthCode) {

	this.authCode = anAuthCode;
    }

    String getAuthCode() {

	return this.authCode;
    }

    String getReference() {

	return this.reference;
    }

    void setReference(String aReference) {

	this.reference = aReference;
    }

    String getCardMask() {

	return this.cardMask;
    }

    void setCardMask(String aCardMask) {

	this.cardMask = aCardMask;
    }

    List<ExtendedProperty> getExtendedProperties() {

	return this.extendedProperties;
    }

    void setExtendedProperties(List<ExtendedProperty> anExtendedProperties) {

	this.extendedProperties = anExtendedProperties;
    }

    TransactionRegisterEntry.CompletionDetailsType getCompletionType() {

	return this.completionType;
    }

    void setCompletionType(TransactionRegisterEntry.CompletionDetailsType aCompletionType) {

	this.completionType = aCompletionType;
    }

    private void writeObject(java.io.ObjectOutputStream out)
	    throws IOException {

        if (extendedProperties != null) {

            // A fresh list on each write keeps repeated serialization from piling up copies; when
            // extendedProperties is null this list is left untouched.
            serializedProperties = new ArrayList<SerializableExtendedProperty>();

            for (ExtendedProperty anExtendedProperty : extendedProperties) {

                serializedProperties.add(new SerializableExtendedProperty(anExtendedProperty));
            }
        }

        // This must come after the copy loop, because defaultWriteObject writes
        // serializedProperties as it stands at that moment.
        out.defaultWriteObject();
    }

    private void readObject(java.io.ObjectInputStream in)
	    throws IOException,
		    ClassNotFoundException {

        // Reads the fields first so serializedProperties is filled before the rebuild below; a
        // null list leaves extendedProperties null.
        in.defaultReadObject();

        if (serializedProperties != null) {

            extendedProperties = new ArrayList<ExtendedProperty>();

            for (SerializableExtendedProperty aSerializedProperty : serializedProperties) {

                // Each entry becomes a new ExtendedProperty built from its name and value alone.
                extendedProperties.add(new ExtendedProperty(
                        aSerializedProperty.getName(),
                        aSerializedProperty.getValue()));
            }
        }
    }

    /**
     * As a non-static inner class, each copy also serializes its link to the enclosing
     * CompletionDetails, which is already being written.
     */
    private class SerializableExtendedProperty implements Serializable {

        public SerializableExtendedProperty(ExtendedProperty anExtendedProperty) {

            this.name = anExtendedProperty.getName();
            this.value = anExtendedProperty.getValue();
        }

        public String getName() {

            return this.name;
        }

        public String getValue() {

            return this.value;
        }

        private final String name;

        private final String value;
    }
}
