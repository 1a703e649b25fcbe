/*
 * Mutable holder filled through its setters. Every field starts null and stays null until it is
 * set. A setter accepts null and overwrites any earlier value. Each getter returns the stored
 * BigDecimal as it is, with no rounding or scale applied. Nothing here checks that the amounts
 * agree with the final rate.
 */
package com.tellalix;

import java.math.BigDecimal;

/**
 * The amounts DCC.Convert works out in the cardholder's currency, and the rate it used.
 */
public class DccConvertResult {

	private BigDecimal m_finalRate;
	private BigDecimal m_dccAmount;
	private BigDecimal m_dccAmountOther;
	private BigDecimal m_dccAmountOtherTransactionFee;
	private BigDecimal m_dccAmountTip;

	public BigDecimal getFinalRate() {
		return m_finalRate;
	}

	public void setFinalRate(BigDecimal finalRate) {
		m_finalRate = finalRate;
	}

	public BigDecimal getDccAmount() {
		return m_dccAmount;
	}

	public void setDccAmount(BigDecimal dccAmount) {
		m_dccAmount = dccAmount;
	}

	public BigDecimal getDccAmountOther() {
		return m_dccAmountOther;
	}

	public void setDccAmountOther(BigDecimal dccAmountOther) {
		m_dccAmountOther = dccAmountOther;
	}

	public BigDecimal getDccAmountOtherTransactionFee() {
		return m_dccAmountOtherTransactionFee;
	}

	public void setDccAmountOtherTransactionFee(BigDecimal dccAmountOtherTransactionFee) {
		m_dccAmountOtherTransactionFee = dccAmountOtherTransactionFee;
	}

	public BigDecimal getDccAmountTip() {
		return m_dccAmountTip;
	}

	public void setDccAmountTip(BigDecimal dccAmountTip) {
		m_dccAmountTip = dccAmountTip;
	}
}
