package com.tellalix;

/**
* Represents a request's PublicKey object
* 
* Refer to the CardEaseXML API programmers guide for further information.
* 
*
*/
public class PublicKey {
	
	//The public key algorithm
	private String m_algorithm = null;
	//The public key exponent
	private String m_exponent = null;
	//The public key hash
	private String m_hash = null;
	//The public key hash algorithm
	private String m_hashAlgorithm = null;
	//The public key index
	private String m_index = null;
	//The public key modulus
	private String m_modulus = null;
	//The public key valid from date
	private String m_validFromDate = null;
	//The public key valid from date format
	private String m_validFromDateFormat = null;
	//The public key valid to date
	private String m_validToDate = null;
	//The public key valid to date format
	private String m_validToDateFormat = null;

	/**
	 * Constructor
	 * 
	 * @param index				The public key index
	 * @param hash				The public key hash
	 * @param hashAlgorithm		The public key hash alorithm
	 */
	protected PublicKey(String index, String hash, String hashAlgorithm){
		// The protected constructor and setters limit building and filling in keys to this package
		// and to subclasses.
		m_index = index;
		m_hash = hash;
		m_hashAlgorithm = hashAlgorithm;
	}
	
	/**
	 * @return The Public Key Algorithm
	 */
	public String getAlgorithm(){
		return m_algorithm;
	}

	/**
	 * @return The value of the exponent
	 */
	public String getExponent(){
		return m_exponent;
	}

	/**
	 * @return The public key hash value
	 */
	public String getHash(){
		return m_hash;
	}

	/**
	 * @return The public key hash algorithm
	 */
	public String getHashAlgorithm(){
		return m_hashAlgorithm;
	}

	/**
	 * @return The public key index
	 */
	public String getIndex(){
		return m_index;
	}

	/**
	 * @return The public key modulus
	 */
	public String getModulus(){
		return m_modulus;
	}
	
	/**
	 * @return The valid from date
	 */
	public String getValidFromDate(){
		return m_validFromDate;
	}

	/**
	 * @return The valid from date format
	 */
	public String getValidFromDateFormat(){
		return m_validFromDateFormat;
	}

	/**
	 * @return The valid to date
	 */
	public String getValidToDate(){
		return m_validToDate;
	}

	/**
	 * @return The valid to date format
	 */
	public String getValidToDateFormat(){
		return m_validToDateFormat;
	}

	/**
	 * Sets the public key algorithm
	 * 
	 * @param algorithm	The public key algorithm
	 */
	protected void setAlgorithm(String algorithm){
		m_algorithm = algorithm;
	}
	
	/** Sets the exponent
	 * 
	 * @param exponent	The exponent
	 */
	protected void setExponent(String exponent){
		m_exponent = exponent;
	}

	/**
	 * Sets the public key modulus
	 * 	
	 * @param modulus	The public key modulus
	 */
	protected void setModulus(String modulus){
		m_modulus = modulus;
	}

	/**
	 * Sets the valid from date
	 * 	
	 * @param validFromDate	The public key valid from date
	 */
	protected void setValidFromDate(String validFromDate){
		m_validFromDate = validFromDate;
	}

	/**
	 * Sets the valid from date format
	 * 	
	 * @param validFromDateFormat	The public key valid from date format
	 */
	protected void setValidFromDateFormat(String validFromDateFormat){
		m_validFromDateFormat = validFromDateFormat;
	}
	
	/**
	 * Sets the valid to date
	 * 	
	 * @param validToDate	The public key valid to date
	 */
	protected void setValidToDate(String validToDate){
		m_validToDate = validToDate;
	}

	/**
	 * Sets the valid to date format
	 * 	
	 * @param validToDateFormat	The public key valid to date format
	 */
	protected void setValidToDateFormat(String validToDateFormat){
		m_validToDateFormat = validToDateFormat;
	}

	
	/**
	 * Allows application to dump property value to console
	 * 
	 * @return 		A string representation of this object
	 */
	public String toString(){
		String NEWLINE = System.getProperty("line.separator");
		// Every field is printed on its own indented line, including those still null, and the
		// text ends with a line separator.
		return "PUBLIC_KEY: " + NEWLINE
				+ "  Index: " + m_index + NEWLINE
				+ "  Hash: " + m_hash + NEWLINE
				+ "  HashAlgorithm: " + m_hashAlgorithm + NEWLINE
				+ "  Algorithm: " + m_algorithm + NEWLINE
				+ "  Modulus: " + m_modulus + NEWLINE
				+ "  Exponent: " + m_exponent + NEWLINE
				+ "  ValidFromDate: " + m_validFromDate + NEWLINE
				+ "  ValidFromDateFormat: " + m_validFromDateFormat + NEWLINE 
				+ "  ValidToDate: " + m_validToDate + NEWLINE
				+ "  ValidToDateFormat: " + m_validToDateFormat + NEWLINE;
		
	}
}
