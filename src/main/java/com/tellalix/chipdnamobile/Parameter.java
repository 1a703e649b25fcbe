package com.tellalix.chipdnamobile;

/**
 * A parameter key/value object.
 */
public class Parameter
{
	/**
	 * Creates an instance object.
	 *
	 * @param key   The parameter key.
	 * @param value The parameter value.
	 */
	public Parameter(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * Gets the parameter key.
	 *
	 * @return The parameter key.
	 */
	public String getKey()
	{
		return key;
	}

	/**
	 * Gets the parameter value.
	 *
	 * @return The parameter value.
	 */
	public String getValue()
	{
		return value;
	}

	private String key;
	private String value;

	@Override
	public String toString()
	{
		// Formats as "key, value"; a null key or value is printed as "null".
		return String.format("%1$s, %2$s", key, value);
	}
}
