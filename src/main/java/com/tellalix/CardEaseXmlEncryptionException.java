/*
 * Package-private exception whose constructors only forward message and cause to
 * CardEaseXMLException.
 */
package com.tellalix;

class CardEaseXmlEncryptionException extends CardEaseXMLException {

	CardEaseXmlEncryptionException(String message) {
		super(message);
	}

	CardEaseXmlEncryptionException(String message, Throwable cause) {
		super(message, cause);
	}

	CardEaseXmlEncryptionException() {

	}

}
