package com.tellalix;

/**
 * An exception class representing a CardEase XML communication exception.
 *
 */
public class CardEaseXMLCommunicationException 
	extends CardEaseXMLException
{
    /**
     * The serialization identifiers are fixed so that serialized instances stay compatible as long
     * as the value is not changed.
     */
    private static final long serialVersionUID = -4701574141443522389L;
    
    /**
    * Constructs a new CardEaseXMLCommunicationException instance.
    */
    public CardEaseXMLCommunicationException()
    {
    	
    }

    /**
    * Constructs a new CardEaseXMLCommunicationException instance
    * with a descriptive message.
    *
    * @param message The exception message.
    */
    public CardEaseXMLCommunicationException(String message)
    {
		super(message);
    }

    /**
     * Constructs a new CardEaseXMLCommunicationException instance
     * with a cause.
     *
     * @param cause An instance of an exception.
     */
 	public CardEaseXMLCommunicationException(Throwable cause)
    {
		super(cause);
	}

    /**
     * Constructs a new CardEaseXMLCommunicationException instance
     * with the specific message and cause.
     *
     * @param message The message.
     * @param cause An instance of an exception.
     */
  	public CardEaseXMLCommunicationException(String message, Throwable cause)
    {
		super(message, cause);
	}
  	/**
     * Constructs a new CardEaseXMLCommunicationException instance
     * with the specific message and code.
     *
     * @param message The message.
     * @param code The code
     * @param recovery The requested recovery action
     */  	
 	public CardEaseXMLCommunicationException(String message, String code, RecoveryAction recovery)
    {
		// The code and recovery action are passed on to CardEaseXMLException for callers that
		// handle server-reported errors.
		super(message, code, recovery);
	}
  	
  	/**
     * Constructs a new CardEaseXMLCommunicationException instance
     * with the specific message and code.
     *
     * @param message The message.
     * @param code The code
     * @param recovery The requested recovery action
     * @param cause The causing throwable exception
     */ 	
 	public CardEaseXMLCommunicationException(String message, String code, RecoveryAction recovery, Throwable cause)
    {
		super(message, code, recovery, cause);
	}
}
