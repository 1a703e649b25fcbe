/*
 * Checked exception for port communication I/O failures; the copy constructor wraps another
 * instance as its cause.
 */
package com.tellalix.chipdnamobile;

class PortCommsIOException extends Exception {

	private static final long serialVersionUID = -5706397692108797836L;
	
	public PortCommsIOException(){
		super();
	}
	
	public PortCommsIOException(final PortCommsIOException e){
		super(e);
	}

}
