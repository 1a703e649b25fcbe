package com.tellalix;

/**
 * An exception class representing a CardEase XML response exception.
 *
 */
public class CardEaseXMLResponseException 
	extends CardEaseXMLException
{
	/**
	 * Fixed serialization identifier; changing it breaks deserialization of earlier serialized
	 * instances.
	 */
	private static final long serialVersionUID = 3327506408078771608L;
	
    /**
     * Constructs a new CardEaseXMLResponseException instance.
     */
    public CardEaseXMLResponseException()
    {
    	
    }

    /**
     * Constructs a new CardEaseXMLResponseException instance
     * with a descriptive message.
     *
     * @param message The exception message.
     */
    public CardEaseXMLResponseException(String message)
    {
    	super(message);
    }
    
    /**
     * Constructs a new CardEaseXMLResponseException instance
     * with a cause.
     *
     * @param cause An instance of an exception.
     */
    public CardEaseXMLResponseException(Throwable cause)
    {
    	super(cause);
    }

   /**
    * Constructs a new CardEaseXMLResponseException instance
    * with the specific message and cause.
    *
    * @param message The message.
    * @param cause An instance of an exception.
    */
    public CardEaseXMLResponseException(String message, Throwable cause)
    {
    	super(message, cause);
    }
}
