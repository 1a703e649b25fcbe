/*
 * Gives each card scheme a fixed integer code and maps codes back to constants; any code without a
 * constant, including 0, comes back as OTHER.
 */
package com.tellalix.chipdnamobile;

public enum CardSchemeIdEnum {
	OTHER(0) ,
	
	VISA(1),
	MASTERCARD(2) ,
	MAESTRO(3) ,  
	AMEX(4) ,
	JCB(5) ,
	DINERS(6) ,
	DISCOVER(7) ,
	
    CARTE_BLEUE (8),
    CARTE_BLANC (9),
    VOYAGER (10),
    WEX (11),
    CHINA_UNION_PAY (12),
    
    STYLE (100),
    VALUE_LINK (101),
    
    INTERAC(1241),
    LASER(3721);
	
    private int value;
    
    private CardSchemeIdEnum(int i_Value) {
        this.value = i_Value;
    }
    
    int getValue() {
    	return value;
    }

    /**
     * Map an int onto a CardSchemeIdEnum value.
     * @param i_Value
     * @return the matching value, or OTHER if none matches
     */
    static CardSchemeIdEnum fromValue(int i_Value) {
		// The switch must be kept in step with the constants by hand: a code missing here, such as
		// 9401, falls to the default and yields OTHER even if a constant were added for it.
		switch (i_Value) {
			case 1		: return VISA;
			case 2		: return MASTERCARD;
			case 3		: return MAESTRO;
			case 4		: return AMEX;
			case 5		: return JCB;
			case 6		: return DINERS;
			case 7		: return DISCOVER;
			case 8		: return CARTE_BLEUE;
			case 9		: return CARTE_BLANC;
			case 10		: return VOYAGER;
			case 11		: return WEX;
			case 12		: return CHINA_UNION_PAY;
			case 100	: return STYLE;
			case 101	: return VALUE_LINK;
		
			case 1241	: return INTERAC;
			case 3721	: return LASER;
				
			default		: return OTHER;
		}
    }
}
