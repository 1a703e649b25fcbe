package com.tellalix;

/**
 * An exception class representing a CardEase XML request exception.
 *
 */
public class CardEaseXMLRequestException 
	extends CardEaseXMLException
{
	/**
	 * Fixed serialization identifier; changing it breaks deserialization of earlier serialized
	 * instances.
	 */
	private static final long serialVersionUID = 3918853177185718671L;
	
    /**
    * Constructs a new CardEaseXMLRequestException instance.
    */
    public CardEaseXMLRequestException()
    {
    	
    }

    /**
     * Constructs a new CardEaseXMLRequestException instance
     * with a descriptive message.
     *
     * @param message The exception message.
     */
    public CardEaseXMLRequestException(String message)
    {
    	super(message);
    }

    /**
     * Constructs a new CardEaseXMLRequestException instance
     * with a cause.
     *
     * @param cause An instance of an exception.
     */
    public CardEaseXMLRequestException(Throwable cause)
    {
    	super(cause);
    }
    
    /**
     * Constructs a new CardEaseXMLRequestException instance
     * with the specific message and cause.
     *
     * @param message The message.
     * @param cause An instance of an exception.
     */
    public CardEaseXMLRequestException(String message, Throwable cause)
    {
    	super(message, cause);
    }
}
