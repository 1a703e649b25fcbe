/*
 * Holds dynamic currency conversion details as plain string fields and provides static BigDecimal
 * helpers that derive a final rate and convert amounts with it. Convert builds the final rate once
 * with CalculateFinalRate, which truncates through Truncate, then applies ConvertTo with that same
 * rate to each of four amounts and returns them in a DccConvertResult. The static helpers work
 * only on their arguments and never read the instance fields.
 */
package com.tellalix;

import java.math.BigDecimal;
import java.math.RoundingMode;

// ============================================================================
// Class DCC
// ============================================================================

public class DCC {
	
	/**
	 * Amounts and rates are kept as unparsed strings; nothing in this class turns them into
	 * BigDecimal values.
	 */
	private String m_amount = null;
	private AmountUnit m_amountUnit = AmountUnit.Major;
	private String m_amountOther = null;
	private String m_amountOtherTransactionFee = null;
	private String m_amountTip = null;
	private String m_currencyCode = null;
	private String m_marginRate = null;
	private String m_exchangeRate = null;
	private String m_commissionAmount = null;
	/**
	 * Unit for m_commissionAmount, defaulting to Major like m_amountUnit.
	 */
	private AmountUnit m_commisssionAmountUnit = AmountUnit.Major;
	
	public String getAmount() {
		return m_amount;
	}
	
	public void setAmount(String amount) {
		m_amount = amount;
	}
	
	public AmountUnit getAmountUnit() {
		return m_amountUnit;
	}
	
	public void setAmountUnit(AmountUnit unit) {
		m_amountUnit = unit;
	}

	public String getAmountOther() {
		return m_amountOther;
	}
	
	public void setAmountOther(String amountOther) {
		m_amountOther = amountOther;
	}

	public String getAmountOtherTransactionFee() {
		return m_amountOtherTransactionFee;
	}
	
	public void setAmountOtherTransactionFee(String amountOtherTransactionFee) {
		m_amountOtherTransactionFee = amountOtherTransactionFee;
	}
	
	public String getAmountTip() {
		return m_amountTip;
	}
	
	public void setAmountTip(String amountTip) {
		m_amountTip = amountTip;
	}
	
	public String getCurrencyCode() {
		return m_currencyCode;
	}
	
	public void setCurrencyCode(String currencyCode) {
		m_currencyCode = currencyCode;
	}
	
	public String getMarginRate() {
		return m_marginRate;
	}

	public void setMarginRate(String marginRate) {
		m_marginRate = marginRate;
	}

	public String getExchangeRate() {
		return m_exchangeRate;
	}

	public void setExchangeRate(String exchangeRate) {
		m_exchangeRate = exchangeRate;
	}

	public String getCommissionAmount() {
		return m_commissionAmount;
	}
	
	public void setCommissionAmount(String commissionAmount) {
		m_commissionAmount = commissionAmount;
	}
	
	public AmountUnit getCommisssionAmountUnit() {
		return m_commisssionAmountUnit;
	}
	
	public void setCommisssionAmountUnit(AmountUnit unit) {
		m_commisssionAmountUnit = unit;
	}
	
	/**
	 * Cuts X to n decimal places toward zero without rounding: intValue gives the integer part,
	 * and the fraction is scaled by 10^n, cut by intValue and scaled back. For example, X=1.23456
	 * and n=2 give 1 + 0.23456, then 23.456, cut to 23, then 0.23, so the result is 1.23; -1.239
	 * gives -1.23. A negative n makes pow throw ArithmeticException.
	 */
	public static BigDecimal Truncate(BigDecimal X,int n)
	{
	    BigDecimal IntPart = new BigDecimal(X.intValue());
	    BigDecimal FractPart= X.subtract(IntPart);
	    BigDecimal Pwr = new BigDecimal(10).pow(n);
	    FractPart = FractPart.multiply(Pwr);
	    FractPart = new BigDecimal(FractPart.intValue());
	    FractPart = FractPart.divide(Pwr);
	    return IntPart.add(FractPart);
	}
	
	/**
	 * MarginRate is a percentage added on top of BaseRate, and the sum is truncated to
	 * FinalRateScale places. For example, BaseRate=1.2, MarginRate=3.5 and scale 2 give
	 * 1.2*3.5=4.20, divided by 100 to 0.042, then 1.242, truncated to 1.24.
	 */
	public static BigDecimal CalculateFinalRate(BigDecimal BaseRate ,BigDecimal MarginRate ,int FinalRateScale)
	{
		BigDecimal FinalRate = BaseRate.add(BaseRate.multiply(MarginRate).divide(new BigDecimal(100)));
		FinalRate = Truncate(FinalRate, FinalRateScale);
		return FinalRate;
	}
	
	/**
	 * RoundingMode.UP rounds away from zero whenever a digit is dropped: 10.01*1.2437=12.449437 at
	 * DccScale 2 becomes 12.45. A null A throws NullPointerException.
	 */
	public static BigDecimal ConvertTo(BigDecimal A ,BigDecimal FinalRate,int DccScale)
	{
	    return A.multiply(FinalRate).setScale(DccScale , RoundingMode.UP);
	}

	/**
	 * Inverse of ConvertTo that divides at LocalScale and again rounds away from zero, so
	 * 12.45/1.2437 (about 10.0104) at scale 2 gives 10.02.
	 */
	public static BigDecimal ConvertFrom(BigDecimal A ,BigDecimal FinalRate,int LocalScale)
	{
		return A.divide(FinalRate, LocalScale, RoundingMode.UP);
	}
	
	public static DccConvertResult Convert(int DccScale
			,BigDecimal Amount
	        ,BigDecimal AmountOther
	        ,BigDecimal AmountOtherTransactionFee
	        ,BigDecimal AmountTip
	        ,BigDecimal BaseRate
	        ,int FinalRateScale
	        ,BigDecimal MarginRate
	        ,BigDecimal CommisssionAmount)
	{
		DccConvertResult vRet = new DccConvertResult();

		// The final rate is stored first because each conversion below reads it back from vRet;
		// every amount argument must be non-null or ConvertTo throws.
		vRet.setFinalRate(CalculateFinalRate(BaseRate, MarginRate, FinalRateScale));
		vRet.setDccAmount(ConvertTo(Amount, vRet.getFinalRate(), DccScale));
		vRet.setDccAmountOther(ConvertTo(AmountOther, vRet.getFinalRate(), DccScale));
		vRet.setDccAmountOtherTransactionFee(ConvertTo(AmountOtherTransactionFee, vRet.getFinalRate(), DccScale));
		vRet.setDccAmountTip(ConvertTo(AmountTip, vRet.getFinalRate(), DccScale));

		// Writes the final rate, then each base and converted amount, to standard output before
		// returning.
		System.out.println(String.format("FinalRate = %s",vRet.getFinalRate().toString()));
		System.out.println(String.format("Base: Amount=%s\tAmountOther=%s\tAmountOtherTransactionFee=%s\tAmountTip=%s",Amount.toString(),AmountOther.toString(),AmountOtherTransactionFee.toString(),AmountTip.toString()));
		System.out.println(String.format("DCC : Amount=%s\tAmountOther=%s\tAmountOtherTransactionFee=%s\tAmountTip=%s",vRet.getDccAmount().toString(),vRet.getDccAmountOther().toString(),vRet.getDccAmountOtherTransactionFee().toString(),vRet.getDccAmountTip().toString()));

		return vRet;
	}
	
	public String toString() {

		return  "DCC: Amount=" + m_amount;
	}
	
}
