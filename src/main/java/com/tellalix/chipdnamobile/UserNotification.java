/*
 * A fixed set of notification values, each a shared instance carrying the string that getValue
 * returns; the private constructor allows no other instances, so they can be compared by
 * reference.
 */
package com.tellalix.chipdnamobile;

public final class UserNotification {
	
	public static final UserNotification ReferToDevice = new UserNotification("ReferToDevice");
	public static final UserNotification ChipReadErrorApplicationNotSupportedPleaseRetry = new UserNotification("ChipReadErrorApplicationNotSupportedPleaseRetry");
	public static final UserNotification PresentOneCardOnly = new UserNotification("PresentOneCardOnly");
	/**
	 * The string differs from the constant's name here and on the next three constants, so callers
	 * matching on text must use getValue.
	 */
	public static final UserNotification MSRFallback = new UserNotification("FallbackSwipeCard");
	public static final UserNotification MSRFallforward = new UserNotification("FallforwardSwipeCard");
	public static final UserNotification ICCFallforward = new UserNotification("FallforwardInsertCard");
	public static final UserNotification ICCMSRFallforward = new UserNotification("FallforwardInsertSwipeCard");
	public static final UserNotification TryCardAgain = new UserNotification("TryCardAgain");
	
	private final String value;
	
	private UserNotification(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
}
