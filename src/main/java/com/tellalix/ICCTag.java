/*
 * Serializable holder of a tag id, its ICCTagValueType and its value string, each of which can be
 * replaced after construction.
 */
package com.tellalix;

import java.io.Serializable;

// ============================================================================
// Class ICCTag
// ============================================================================

public class ICCTag implements Serializable {
	
	/**
	 * Fixed at 1; changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String m_id = null;
	private ICCTagValueType m_type = ICCTagValueType.AsciiHex;
	private String m_value = null; 

	public ICCTag(String id, ICCTagValueType type, String value) {

		m_id = id;
		m_type = type;
		m_value = value;
	}

	/**
	 * Delegates to the three-argument constructor with AsciiHex as the value type.
	 */
	public ICCTag(String id, String value) {

		this(id, ICCTagValueType.AsciiHex, value);
	}

	public String getID() {

		return m_id;
	}

	public ICCTagValueType getType() {

		return m_type;
	}

	public String getValue() {

		return m_value;
	}

	public void setID(String id) {

		m_id = id;
	}

	public void setType(ICCTagValueType type) {

		m_type = type;
	}

	public void setValue(String value) {

		m_value = value;
	}

	public String toString() {

		return  m_id + ":" + m_type + ":" + m_value;
	}  
}
