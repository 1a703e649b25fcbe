package com.tellalix;

/**
* Represents a Product object
* 
* Refer to the CardEaseXML API programmers guide for further information.
* 
*
*/
public class Product{
	
	private String m_amount = null;
	/**
	 * Defaults apply only when an object is built another way; the constructor overwrites them,
	 * including with null.
	 */
	private AmountUnit m_amountUnit = AmountUnit.Minor;
	private String m_category = null;
	private String m_code = null;
	private String m_currencyCode = null;
	private String m_description = null;
	private String m_name = null;
	private String m_quantity = null;
	/**
	 * Like the amount unit, this default is replaced by whatever the constructor is given.
	 */
	private ProductRisk m_risk = ProductRisk.Medium;
	private String m_type = null;
	
	/**
	 * Constructor
	 * 
	 * @param amount		String containing Product.Amount attribute
	 * @param amountUnit	AmountUnit containing Product.AmountUnit attribute
	 * @param category		String containing Product.Category attribute
	 * @param code			String containing Product.Code attribute
	 * @param currencyCode	String containing Product.Currency attribute
	 * @param description	String containing Product.Description attribute
	 * @param name			String containing Product.Name attribute
	 * @param quantity		String containing Product.Quantity attribute
	 * @param risk			ProductRisk containing Product.Risk attribute
	 * @param type			String containing Product.Type attribute
	 */
	public Product(String amount, 
		AmountUnit amountUnit, 
		String category, 
		String code, 
		String currencyCode, 
		String description, 
		String name, 
		String quantity, 
		ProductRisk risk, 
		String type) {
		m_amount = amount;
		m_amountUnit = amountUnit;
		m_category = category;
		m_code = code;
		m_currencyCode = currencyCode;
		m_description = description;
		m_name = name;
		m_quantity = quantity;
		m_risk = risk;
		m_type = type;
	}
	
	/**
	 * Getter function to retrieve the Product.Amount attribute
	 * @return		String containing Product.Amount attribute
	 */
	public String getAmount() {
		return m_amount;
	}
	
	/**
	 * Getter function to retrieve the Product.AmountUnit attribute
	 * @return		AmountUnit containing Product.AmountUnit attribute
	 */
	public AmountUnit getAmountUnit() {
		return m_amountUnit;
	}
	
	/**
	 * Getter function to retrieve the Product.Category attribute
	 * @return		String containing Product.Category attribute
	 */
	public String getCategory() {
		return m_category;
	}

	/**
	 * Getter function to retrieve the Product.Code attribute
	 * @return		String containing Product.Code attribute
	 */
	public String getCode() {
		return m_code;
	}
	
	/**
	 * Getter function to retrieve the Product.Currency attribute
	 * @return		String containing Product.Currency attribute
	 */
	public String getCurrencyCode() {
		return m_currencyCode;
	}
	
	/**
	 * Getter function to retrieve the Product.Description attribute
	 * @return		String containing Product.Description attribute
	 */
	public String getDescription() {
		return m_description;
	}
	
	/**
	 * Getter function to retrieve the Product.Name attribute
	 * @return		String containing Product.Name attribute
	 */
	public String getName() {
		return m_name;
	}
		
	/**
	 * Getter function to retrieve the Product.Quantity attribute
	 * @return		String containing Product.Quantity attribute
	 */
	public String getQuantity() {
		return m_quantity;
	}
	
	/**
	 * Getter function to retrieve the Product.Risk attribute
	 * @return		ProductRisk attribute
	 */
	public ProductRisk getRisk() {
		return m_risk;
	}
	
	/**
	 * Getter function to retrieve the Product.Type attribute
	 * @return		String containing Product.Type attribute
	 */
	public String getType() {
		return m_type;
	}
	
	
	/**
	 * Setter function for Product Amount
	 * 
	 * @param amount		String containing Product.Amount attribute
	 */
	public void setAmount(String amount) {
		m_amount = amount;
	}
	
	/**
	 * Setter function for Product AmountUnit
	 * 
	 * @param amountUnit		AmountUnit containing Product.AmountUnit attribute
	 */
	public void setAmountUnit(AmountUnit amountUnit) {
		m_amountUnit = amountUnit;
	}
	
	/**
	 * Setter function for Product Category
	 * 
	 * @param category		String containing Product.Category attribute
	 */
	public void setCategory(String category) {
		m_category = category;
	}
	
	/**
	 * Setter function for Product Code
	 * 
	 * @param code		String containing Product.Code attribute
	 */
	public void setCode(String code) {
		m_code = code;
	}
	
	/**
	 * Setter function for Product Currency
	 * 
	 * @param currencyCode		String containing Product.Currency attribute
	 */
	public void setCurrencyCode(String currencyCode) {
		m_currencyCode = currencyCode;
	}
	
	/**
	 * Setter function for Product Description
	 * 
	 * @param description		String containing Product.Description attribute
	 */
	public void setDescription(String description) {
		m_description = description;
	}
	
	/**
	 * Setter function for Product Name
	 * 
	 * @param name		String containing Product.Name attribute
	 */
	public void setName(String name) {
		m_name = name;
	}

		
	/**
	 * Setter function for Product Quantity
	 * 
	 * @param quantity		String containing Product.Quantity attribute
	 */
	public void setQuantity(String quantity) {
		m_quantity = quantity;
	}
	
	/**
	 * Setter function for Product Risk
	 * 
	 * @param risk		ProductRisk containing Product.Risk attribute
	 */
	public void setRisk(ProductRisk risk) {
		m_risk = risk;
	}
	
	/**
	 * Setter function for Product Type
	 * 
	 * @param type		String containing Product.Type attribute
	 */
	public void setType(String type) {
		m_type = type;
	}
	
	/**
	 * Allows application to dump property value to console
	 * 
	 * @return 		A string representation of this object
	 */
	public String toString(){
		// Fields are joined with ":" in declaration order, and null fields print as "null". Values
		// that themselves contain ":" make the output ambiguous.
		return m_amount + ":" +
		m_amountUnit + ":" +
		m_category + ":" +
		m_code + ":" +
		m_currencyCode + ":" +
		m_description + ":" +
		m_name + ":" +
		m_quantity + ":" +
		m_risk + ":" +
		m_type;
	}
	
}
