package com.tellalix.chipdnamobile;

/**
 * A font ratio for the Epson printer
 */
enum EpsonFontRatio {
	/** 5x8 font **/
	Font5x8(0),
	/** 5x12 font **/
	Font5x12(1),
	/** 8x12 font **/
	Font8x12(2),
	/** 10x18 font **/
	Font10x18(3);
	
	/**
	 * Code values run 0 to 3 in declaration order.
	 */
	private final int code;
	
	private EpsonFontRatio(int code) {
		this.code = code;
	}

    /**
     * Get the code number for the font ratio.
     *
     * @return The code representing the font ratio (0 to 3)
     */
	public int getCode() {
		return code;
	}
}
