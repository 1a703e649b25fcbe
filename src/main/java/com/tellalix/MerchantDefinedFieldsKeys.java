/*
 * Defines twenty property key strings and getXmlId, which turns one of those keys into its bare
 * field number. The lookup compares the argument against the current values of the static fields
 * one by one, from field 1 through field 20, and returns at the first match.
 */
package com.tellalix;

/*
 * This class holds the String constants for each of the merchant defined fields.
 */
public class MerchantDefinedFieldsKeys {
	
	/**
	 * Field names pad the number to two digits, while the key strings and the IDs returned by
	 * getXmlId do not: MerchantDefinedField01 holds a key ending in .1 and maps to "1".
	 */
	public static String MerchantDefinedField01 = "cardeasexml.merchantdefinedfield.1";
	public static String MerchantDefinedField02 = "cardeasexml.merchantdefinedfield.2";
	public static String MerchantDefinedField03 = "cardeasexml.merchantdefinedfield.3";
	public static String MerchantDefinedField04 = "cardeasexml.merchantdefinedfield.4";
	public static String MerchantDefinedField05 = "cardeasexml.merchantdefinedfield.5";
	public static String MerchantDefinedField06 = "cardeasexml.merchantdefinedfield.6";
	public static String MerchantDefinedField07 = "cardeasexml.merchantdefinedfield.7";
	public static String MerchantDefinedField08 = "cardeasexml.merchantdefinedfield.8";
	public static String MerchantDefinedField09 = "cardeasexml.merchantdefinedfield.9";
	public static String MerchantDefinedField10 = "cardeasexml.merchantdefinedfield.10";
	public static String MerchantDefinedField11 = "cardeasexml.merchantdefinedfield.11";
	public static String MerchantDefinedField12 = "cardeasexml.merchantdefinedfield.12";
	public static String MerchantDefinedField13 = "cardeasexml.merchantdefinedfield.13";
	public static String MerchantDefinedField14 = "cardeasexml.merchantdefinedfield.14";
	public static String MerchantDefinedField15 = "cardeasexml.merchantdefinedfield.15";
	public static String MerchantDefinedField16 = "cardeasexml.merchantdefinedfield.16";
	public static String MerchantDefinedField17 = "cardeasexml.merchantdefinedfield.17";
	public static String MerchantDefinedField18 = "cardeasexml.merchantdefinedfield.18";
	public static String MerchantDefinedField19 = "cardeasexml.merchantdefinedfield.19";
	public static String MerchantDefinedField20 = "cardeasexml.merchantdefinedfield.20";
	
	
	
	/// <summary>Gets the XML identifier of the given merchant defined key</summary>
	/// <param name="Key">The key to query an ID for</param>
	/// <returns>The XML ID as a string "1" - "20" if successful, NULL if no match is made</returns>
	static String getXmlId(String Key) {
	
		// Checked first so that none of the equals calls below is made on null; a null key returns
		// null.
		if (Key == null)
		{
			return null;
		}
		else if (Key.equals(MerchantDefinedField01))
		{
			// Each branch returns the number without a leading zero. The match is exact and
			// case-sensitive, so a key that differs in case or has surrounding spaces falls
			// through.
			return "1";
		}
		else if (Key.equals(MerchantDefinedField02))
		{
			return "2";
		}
		else if (Key.equals(MerchantDefinedField03))
		{
			return "3";
		}
		else if (Key.equals(MerchantDefinedField04))
		{
			return "4";
		}
		else if (Key.equals(MerchantDefinedField05))
		{
			return "5";
		}
		else if (Key.equals(MerchantDefinedField06))
		{
			return "6";
		}
		else if (Key.equals(MerchantDefinedField07))
		{
			return "7";
		}
		else if (Key.equals(MerchantDefinedField08))
		{
			return "8";
		}
		else if (Key.equals(MerchantDefinedField09))
		{
			return "9";
		}
		else if (Key.equals(MerchantDefinedField10))
		{
			// From this branch on, the returned IDs have two characters, "10" through "20".
			return "10";
		}
		else if (Key.equals(MerchantDefinedField11))
		{
			return "11";
		}
		else if (Key.equals(MerchantDefinedField12))
		{
			return "12";
		}
		else if (Key.equals(MerchantDefinedField13))
		{
			return "13";
		}
		else if (Key.equals(MerchantDefinedField14))
		{
			return "14";
		}
		else if (Key.equals(MerchantDefinedField15))
		{
			return "15";
		}
		else if (Key.equals(MerchantDefinedField16))
		{
			return "16";
		}
		else if (Key.equals(MerchantDefinedField17))
		{
			return "17";
		}
		else if (Key.equals(MerchantDefinedField18))
		{
			return "18";
		}
		else if (Key.equals(MerchantDefinedField19))
		{
			return "19";
		}
		else if (Key.equals(MerchantDefinedField20))
		{
			return "20";
		}

		// Reached for any non-null key that matches none of the twenty fields, including a key
		// just past the range such as one ending in .21.
		return null;
	}
}
