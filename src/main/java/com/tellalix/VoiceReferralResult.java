package com.tellalix;

/**
 * Voice referral outcomes: Empty, Approved or Declined, with no parse method.
 */
public enum VoiceReferralResult {
	Empty,
	Approved,
	Declined
}
