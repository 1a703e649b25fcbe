package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

/**
 * A class for storing global identifiers for well-known card scheme IDs.
 * 
 * This class also stores a list of Bank Identification Number (BIN) ranges for
 * common card scheme IDs.
 */
public class CardSchemeID {
	// Scheme codes that have BIN ranges and RIDs defined below.
	private static final int visaCode 		= 	1;
	private static final int masterCardCode =	2;
	private static final int maestroCode	=	3;
	private static final int amexCode		=	4;
	private static final int jcbCode		=	5;
	private static final int dinersCode		=	6;
	private static final int discoverCode	=	7;
	/**
	 * Not initialised here, because the constants below are created during static initialisation
	 * and the constructor adds each one to this list. Every constant in this class is added, in
	 * declaration order.
	 */
	private static ArrayList<CardSchemeID> allSchemes = null;

	// Visa - BIN range 400000-499999
	private static final BinRange[] visaRanges = { new BinRange( 400000, 499999) };
	/**
	 * Each range array must be declared above the constant that uses it. The constructor calls
	 * loadRanges, and an array declared further down would still be null at that point.
	 */
	public static final CardSchemeID Visa = new CardSchemeID(visaCode);

	// MasterCard - BIN ranges 222100-272099 and 510000-559999
	private static final BinRange[] masterCardRanges = { new BinRange( 222100, 272099), new BinRange( 510000, 559999) };
	public static final CardSchemeID MasterCard = new CardSchemeID(masterCardCode);

	// Maestro - BIN ranges 500000-509999 and 560000-699999
	private static final BinRange[] maestroRanges = { new BinRange( 500000, 509999), new BinRange( 560000, 699999) };
	// Ranges that are never treated as Maestro
	private static final BinRange[] maestroExcludedRanges = {
			new BinRange( 300000, 305999),	// JCB, Diners
			new BinRange( 308800, 310299),	// JCB
			new BinRange( 311200, 312099),	// JCB
			new BinRange( 315800, 315999),	// JCB
			new BinRange( 333700, 334999),	// JCB
			new BinRange( 352800, 358999),	// JCB
			new BinRange( 360000, 369999),	// Diners, Discover
			new BinRange( 380000, 399999),	// Diners, Discover
			new BinRange( 601100, 601109),	// Discover
			new BinRange( 601120, 601149),	// Discover
			new BinRange( 601174, 601174),	// Discover
			new BinRange( 601177, 601179),	// Discover
			new BinRange( 601186, 601199),	// Discover
			new BinRange( 621094, 621094),	// Discover
			new BinRange( 622126, 622925),	// Discover
			new BinRange( 624000, 626999),	// Discover
			new BinRange( 628200, 628899),	// Discover
			new BinRange( 644000, 659999),	// Discover
			new BinRange( 810000, 817199),	// Discover
			
			new BinRange( 675924, 675924),
			new BinRange( 675938, 675938),
			new BinRange( 675940, 675940),
			new BinRange( 675963, 675970),
			new BinRange( 675976, 675976)
		};
	/**
	 * The exclusions let the Discover, JCB and Diners BINs that fall inside Maestro's
	 * 560000-699999 range go to a later scheme. For example, BIN 601105 lies in Maestro's range
	 * but is excluded, so it resolves to Discover.
	 */
	public static final CardSchemeID Maestro = new CardSchemeID(maestroCode);

	// AMEX - BIN ranges 340000-349999 and 370000-379999
	private static final BinRange[] amexRanges = { new BinRange( 340000, 349999), new BinRange( 370000,	379999) };
	public static final CardSchemeID Amex = new CardSchemeID(amexCode);

	// JCB (Japan Credit Bureau)- ranges 300000-305999, 308800-310299,
	// 311200-312099, 315800-315999, 333700-334999 and 352800-358999
	private static final BinRange[] jcbRanges = { 
		new BinRange( 300000, 305999), 	// Also Diners
		new BinRange( 308800, 310299),
		new BinRange( 311200, 312099),
		new BinRange( 315800, 315999),
		new BinRange( 333700, 334999),
		new BinRange( 352800, 358999)
	};
	/**
	 * JCB is declared before Diners, so a BIN in 300000-305999 matches both but resolves to JCB.
	 */
	public static final CardSchemeID JCB = new CardSchemeID(jcbCode);

	// Diners Club - BIN ranges 300000-305999, 309500-309599, 360000-369999, 380000-399999
	private static final BinRange[] dinersRanges = { new BinRange( 300000, 305999), new BinRange(309500, 309599), new BinRange( 360000, 369999), new BinRange( 380000, 399999) };
	/**
	 * Diners is declared before Discover, so BINs in 360000-369999 and 380000-399999 resolve to
	 * Diners.
	 */
	public static final CardSchemeID Diners = new CardSchemeID(dinersCode);

	// Discover - BIN ranges as listed below
	private static final BinRange[] discoverRanges = { new BinRange( 360000, 369999), new BinRange( 380000, 399999),
			new BinRange( 601100, 601109), new BinRange( 601120, 601149), 
			new BinRange( 601174, 601174), new BinRange( 601177, 601179), 
			new BinRange( 601186, 601199), new BinRange( 621094, 621094), 
			new BinRange( 622126, 622925), new BinRange( 624000, 626999), 
			new BinRange( 628200, 628899), 						
			new BinRange( 644000, 659999), 
			new BinRange( 810000, 817199)
		};
	public static final CardSchemeID Discover = new CardSchemeID(discoverCode);
	

	/**
	 * These schemes have no BIN ranges, so fromCardNumber never returns them. Of them, only
	 * ChinaUnionPay can come back from fromRid.
	 */
	public static final CardSchemeID Carte_Bleue	= new CardSchemeID(8);
	public static final CardSchemeID Carte_Blanc 	= new CardSchemeID(9);
	public static final CardSchemeID Voyager 		= new CardSchemeID(10);
	public static final CardSchemeID WEX 			= new CardSchemeID(11);
	public static final CardSchemeID ChinaUnionPay 	= new CardSchemeID(12);
	public static final CardSchemeID Style 			= new CardSchemeID(100);
	public static final CardSchemeID ValueLink 		= new CardSchemeID(101);
	public static final CardSchemeID Interac 		= new CardSchemeID(1241);
	public static final CardSchemeID Laser 			= new CardSchemeID(3721);
	public static final CardSchemeID Cash 			= new CardSchemeID(9401);
	public static final CardSchemeID Cheque 		= new CardSchemeID(9402);
	
	private int schemeId;
	private String rid;

	/**
	 * A simple class for storing inclusive BIN ranges
	 */
	private static class BinRange {
		/**
		 * Both ends are inclusive. For example, BinRange(675924, 675924) matches exactly one BIN.
		 */
		BinRange(int min,int max) {
			if (min > max)
				throw new AssertionError("Range Min is greater than Range Max");

			this.min = min;
			this.max = max;
		}

		int min;
		int max;

		boolean contains(int number) {
			return (number >= min && number <= max);
		}
	}
		
	private ArrayList<BinRange> includedRanges = new ArrayList<BinRange>();
	private ArrayList<BinRange> excludedRanges = new ArrayList<BinRange>();
	
	/**
	 * allSchemes is created here on first use, because the static list may still be null while the
	 * earlier constants are being built.
	 */
	private CardSchemeID(int schemeId) {
		this.schemeId = schemeId;
		rid = ridFor(schemeId);
		loadRanges(schemeId);
		
		// List of all card scheme IDs, used for BIN lookup
		if (allSchemes == null) {
			allSchemes = new ArrayList<CardSchemeID>();
		}
		allSchemes.add(this);
	}
	
	/**
	 * Return the RID (Registered Application Provider Identifier) for the scheme ID 
	 * @return the RID, or null if none is known
	 */
	public String getRid() {
		return rid;
	}

	/**
	 * Load the included and excluded BIN ranges for the scheme ID 
	 * @param schemeId
	 */
	private void loadRanges(int schemeId) {
		// Schemes not listed here keep empty range lists, so containsBin returns false for every
		// BIN.
		switch (schemeId) 
		{
			case visaCode: {
				includedRanges = new ArrayList<BinRange>(Arrays.asList(visaRanges));
				break;
			}
			case masterCardCode: {
				includedRanges = new ArrayList<BinRange>(Arrays.asList(masterCardRanges));
				break;
			}
			case maestroCode: {
				includedRanges = new ArrayList<BinRange>(Arrays.asList(maestroRanges));
				excludedRanges = new ArrayList<BinRange>(Arrays.asList(maestroExcludedRanges));
				break;
			}
			case amexCode: {
				includedRanges = new ArrayList<BinRange>(Arrays.asList(amexRanges));
				break;
			}
			case jcbCode: {
				includedRanges = new ArrayList<BinRange>(Arrays.asList(jcbRanges));
				break;
			}
			case dinersCode:{
				includedRanges = new ArrayList<BinRange>(Arrays.asList(dinersRanges));
				break;
			}
			case discoverCode:{
				includedRanges = new ArrayList<BinRange>(Arrays.asList(discoverRanges));
				break;
			}
			default:{
				// For Unhandled cases - no BIN ranges defined
				break;
			}
		}

	}

	/**
	 * Return the CardSchemeID for a schemeId
	 * 
	 * @param schemeId
	 * @return the matching CardSchemeID, or null if none matches
	 */
	static CardSchemeID fromSchemeId(int schemeId) {
		if (schemeId == Visa.getCardSchemeID())
			return Visa;
		if (schemeId == MasterCard.getCardSchemeID())
			return MasterCard;
		if (schemeId == Maestro.getCardSchemeID())
			return Maestro;
		if (schemeId == Amex.getCardSchemeID())
			return Amex;
		if (schemeId == JCB.getCardSchemeID()) 
			return JCB;
		if (schemeId == Diners.getCardSchemeID())
			return Diners;
		if (schemeId == Discover.getCardSchemeID())
			return Discover;
		if (schemeId == Carte_Bleue.getCardSchemeID())
			return Carte_Bleue;
		if (schemeId == Carte_Blanc.getCardSchemeID())
			return Carte_Blanc;
		if (schemeId == Voyager.getCardSchemeID())
			return Voyager;
		if (schemeId == WEX.getCardSchemeID())
			return WEX;
		if (schemeId == ChinaUnionPay.getCardSchemeID())
			return ChinaUnionPay;
		if (schemeId == Style.getCardSchemeID())
			return Style;
		if (schemeId == ValueLink.getCardSchemeID())
			return ValueLink;
		if (schemeId == Interac.getCardSchemeID())
			return Interac;
		if (schemeId == Laser.getCardSchemeID())
			return Laser;
		if (schemeId == Cash.getCardSchemeID())
			return Cash;
		if (schemeId == Cheque.getCardSchemeID())
			return Cheque;

		return null;
	}

	/**
	 * Return the CardSchemeID for an RID (Registered Application Provider Identifier)
	 * 
	 * @param rid (RID hex string).
	 * @return CardSchemeID, or null if the RID is not recognised
	 */
	static CardSchemeID fromRid(String rid) {
		if(rid == null)
			return null;

		CardSchemeID schemeId = null;
		String ridString = rid.toUpperCase(Locale.US);
		if (ridString.startsWith("A000000003") || ridString.startsWith("A000000098") || ridString.startsWith("A000000241")) { 		
			schemeId = Visa;			
		} else if (ridString.startsWith("A0000000041010")) {
			schemeId = MasterCard;					
		} else if (ridString.startsWith("A0000000043060") || ridString.startsWith("A0000000042203")) {		
			schemeId = Maestro;					
		} else if ( ridString.startsWith("A000000025")) {
			schemeId = Amex;				
		} else if ( ridString.startsWith("A000000065")) {
			schemeId = JCB;					
		} else if ( ridString.startsWith("A000000324")) {			
			schemeId = Discover;				
		} else if ( ridString.startsWith("A000000152")	|| ridString.startsWith("A000000188")) {			
			schemeId = Diners;				
		} else if ( ridString.startsWith("A0000003330101")) {
			schemeId = ChinaUnionPay;				
		}

		return schemeId;
	}
	
	/**
	 * Return the CardSchemeID for a card number
	 * 
	 * The card scheme is determined by the "BIN" or the (B) Bank Identification (I) IIN (N) Number.
	 * This is the first 6 digits of a credit card number
	 * 
	 * @param cardNumber
	 * @return the first CardSchemeID whose ranges contain the BIN, or null
	 */
	static CardSchemeID fromCardNumber(String cardNumber) {
		// If we already made all of the schemes
		if (allSchemes != null && cardNumber != null) {
			try {
				String binSubString = cardNumber.substring(0,6);
				// A masked or non-digit prefix yields null rather than a parse failure.
				if (ChipDnaMobileUtils.isDigits(binSubString)) {
					// Try to get the BIN from the card number
					int bin = Integer.parseInt(binSubString);
					
					// Iterate through all the card schemes, return the 
					// card schemes based on bin range - else return null
					for (CardSchemeID cardSchemeID : allSchemes) {
						if (cardSchemeID.containsBin(bin))
							return cardSchemeID;
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
				// Shorter than a BIN, so no scheme can be determined.
			} catch (NumberFormatException e) {
				
			}
		}
		return null;
	}
	
	public int getCardSchemeID() {
		return schemeId;
	}

	/**
	 * Check a BIN against this scheme's ranges.
	 * 
	 * @param bin	The bank identification number
	 * @return true if the bin is within the included ranges and not within the excluded ranges
	 */
	boolean containsBin(int bin) {
		// Exclusions are checked first, so they override any included range that overlaps them.
		for (BinRange range : excludedRanges) {
			if (range.contains(bin))
				return false;
		}
		
		for (BinRange range : includedRanges) {
			if (range.contains(bin))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Compares by code, not by reference.
	 */
	boolean isSameScheme(CardSchemeID schemeID) {
		return getCardSchemeID() == schemeID.getCardSchemeID();
	}

	/**
	 * MasterCard and Maestro return the same RID, so mapping this value back through fromRid does
	 * not recover either scheme.
	 */
	private String ridFor(int schemeID) {
		switch (schemeID) {
			case visaCode: {
				return "A000000003";
			}
			case masterCardCode:
			case maestroCode: {
				return "A000000004";
			}
			case amexCode: {
				return "A000000025";
			}
			case jcbCode: {
				return "A000000065";
			}
			case dinersCode: {
				return "A000000152";
			}
			case discoverCode: {
				return "A000000324";
			}
			default: {
				return null;
			} 
		}
	}
}
