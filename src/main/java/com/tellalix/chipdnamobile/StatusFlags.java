package com.tellalix.chipdnamobile;

/**
 * Bit values that can be ORed together into flags.
 */
class StatusFlags {

	static final int flagFirst = 1;
	static final int flagSecond = 2;
	static final int flagThird = 4;
	static final int flagNone = 0;

	// A set of flags showing the current status
	int flags = flagNone;

}
