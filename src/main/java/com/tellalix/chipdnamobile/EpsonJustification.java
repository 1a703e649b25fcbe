package com.tellalix.chipdnamobile;

/** Justification enum to apply to text sent to the Epson printer **/
enum EpsonJustification {
	/** Left aligned text **/
	Left(0),
	/** Centre aligned text **/
	Center(1),
	/** Right aligned text **/
	Right(2);
	
	/**
	 * Code values run 0 to 2 in declaration order: Left 0, Center 1, Right 2.
	 */
	private final int code;
	
	private EpsonJustification(int code) {
		this.code = code;
	}

    /**
     * Get the code number for the justification style.
     *
     * @return The code representing the justification style
     */
	public int getCode() {
		return code;
	}
}
