/*
 * Callbacks for readiness and for changes in connection state, given as a boolean.
 */
package com.tellalix.chipdnamobile;

interface StatusListener {
	void onReady();

	void onStateChanged(boolean connected);
}
