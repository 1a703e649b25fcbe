/*
 * Mutable holder for a title, first name, initials and last name, where isEmpty tells whether none
 * of the four parts has been set.
 */
package com.tellalix;

// ============================================================================
// Class Name
// ============================================================================

public class Name {

	private String m_firstName = null;
	private String m_initials = null;
	private String m_lastName = null;
	private String m_title = null;

	/**
	 * Leaves all four parts null, so a Name built this way reports isEmpty as true until a setter
	 * is called.
	 */
	protected Name() {

	}

	public Name(String title, String firstName, String initials, String lastName) {

		m_title = title;
		m_firstName = firstName;
		m_initials = initials;
		m_lastName = lastName;
	}

	public String getFirstName() {

		return m_firstName;
	}

	public String getInitials() {

		return m_initials;
	}

	public String getLastName() {

		return m_lastName;
	}

	public String getTitle() {

		return m_title;
	}

	/**
	 * Tests only for null: an empty string counts as set, so a Name whose parts are "" is not
	 * empty.
	 */
	protected boolean isEmpty() {

		return  m_title == null && m_firstName == null && m_initials == null && m_lastName == null;
	}

	public void setFirstName(String firstName) {

		m_firstName = firstName;
	}

	public void setInitials(String initials) {

		m_initials = initials;
	}

	public void setLastName(String lastName) {

		m_lastName = lastName;
	}

	public void setTitle(String title) {
		
		m_title = title;
	}

	public String toString() {

		return  m_title + ":" + m_firstName + ":" + m_initials + ":" + m_lastName;
	}        
}
