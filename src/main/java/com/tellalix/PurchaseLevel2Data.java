package com.tellalix;

import java.io.Serializable;

/**
* Represents a Level 2 Purchase object
* 
* Additional payment information identifying a specific purchase.
* 
*
*/

public class PurchaseLevel2Data implements Serializable {
	
	private String m_PONumber;
	private String m_taxAmount;

	/**
	 * Constructor
	 * 
	 * @param	PONumber	The purchase order number for the transaction
	 * @param	taxAmount	The tax amount for the transaction
	 */
	public PurchaseLevel2Data(String PONumber, String taxAmount) {
		m_PONumber = PONumber;
		m_taxAmount = taxAmount;
	}

	
	/**
	 * Getter for the purchase order number
	 * 
	 * @return The purchase order number
	 */
	public String getPONumber() {
		return m_PONumber;
	}
	
	/**
	 * Getter for the tax amount
	 * 
	 * @return The tax amount
	 */
	public String getTaxAmount() {
		return m_taxAmount;
	}

	
	/**
	 * Setter for the purchase order number
	 * 
	 * @param PONumber	The new purchase order number
	 */
	public void setPONumber(String PONumber) {
		m_PONumber = PONumber;
	}

	/**
	 * Setter for the tax amount
	 * 
	 * @param taxAmount	The new tax amount
	 */
	public void setTaxAmount(String taxAmount) {
		m_taxAmount = taxAmount;
	}

}
