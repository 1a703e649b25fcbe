/*
 * Callbacks a payment flow raises for start, messages, display, clearing and prompt keys;
 * takeResult returns a ByteBuilder.
 */
package com.tellalix.chipdnamobile;

interface PaymentEventListener {
	void onStart();
	void onMessage(String message);
	ByteBuilder takeResult();
	void onDisplay(String message);
	void onClear();
	void onPrompt(String promptKey);
}
