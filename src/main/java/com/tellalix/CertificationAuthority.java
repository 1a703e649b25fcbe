package com.tellalix;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a EMV key information.
 *
 */
public class CertificationAuthority {
	
	// Instance Variables
	private String m_description = null;
	private List<PublicKey> m_publicKeys = new ArrayList<PublicKey>(); 
	private String m_rid = null;
	
	/**
	 * Constructor for the CertificationAuthority class.
	 * 
	 * @param description The description of the certification authority.
	 * @param rid RID of the certification authority.
	 */	
	protected CertificationAuthority(final String description, final String rid) {
		
		m_description = description;
		m_rid = rid;
		
	}

	/**
	 * Adds a public key to the certification authority.
	 * 
	 * @param publicKey A certification authority public key.
	 */	
	protected void addPublicKey(final PublicKey publicKey) {
		
		// This guards against setPublicKeys(null) having cleared the list, so adding keys always
		// works.
		if (m_publicKeys == null) {
			
			m_publicKeys = new ArrayList<PublicKey>();
			
		}
		
		m_publicKeys.add(publicKey);
		
	}
	
	// Getter Methods

	/**
	 * Gets the description of the certification authority.
	 */	
	public String getDescription() {
		return m_description;
	}
	
	/**
	 * Gets public keys of the certification authority.
	 */	
	public List<PublicKey> getPublicKeys() {
		return m_publicKeys;
	}
	
	/**
	 * Gets the RID of the certification authority.
	 */	
	public String getRID() {
		return m_rid;
	}
	
	// Setter Method
	
	protected void setPublicKeys(List<PublicKey> publicKeys) {
		
		// The list is stored by reference, so later changes by the caller are seen by
		// getPublicKeys.
		m_publicKeys = publicKeys;
		
	}
	
	@Override 
	public String toString() {
		
		// The platform line separator is used, so the output differs between Windows and Unix.
		String nl = System.getProperty("line.separator");
		
		String name = "CERTIFICATION_AUTHORITY: " + nl;
		name += " Description: " + m_description + nl;
		name += " RID: " + m_rid + nl;
		// The keys print through List.toString, which calls each PublicKey's own toString.
		name += " PublicKeys: " + m_publicKeys + nl;
		
		return name;
		
	}	
}
