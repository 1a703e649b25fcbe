/*
 * Creates a ReceiptPrinter preset with peripheralSelect 1 and feedDots -6.
 */
package com.tellalix.chipdnamobile;

class ParserDefaults extends ReceiptPrinter {
    ParserDefaults() {
        this.peripheralSelect = 1;
        this.feedDots = -6;
    }
}
