/*
 * Accumulates printer command bytes for a receipt in a ByteBuilder as payment events arrive.
 * onStart creates the buffer and writes the initialize and peripheral-select sequences. The
 * message, display and prompt events append text, takeResult appends a final paper feed and hands
 * back the buffer, and onClear drops it. Every helper appends to port, so they work only between
 * onStart and onClear; otherwise port is null and append throws NullPointerException.
 */
package com.tellalix.chipdnamobile;

abstract class ReceiptPrinter implements PaymentEventListener {
    /**
     * peripheralSelect and feedDots are not assigned in this class and default to 0, so they must
     * hold the intended values before onStart and takeResult read them.
     */
    byte peripheralSelect;
    byte feedDots;
    ByteBuilder port;

    @Override
    public void onStart() {
        port = new ByteBuilder();
        initialize();
        selectPeripheral(peripheralSelect);
    }

    @Override
    public ByteBuilder takeResult() {
        // Each call appends another feed sequence to the same buffer, since port is not replaced
        // here.
        printAndFeedDots(feedDots);

        return port;
    }

    @Override
    public void onClear() {
        port = null;
    }

    @Override
    public void onMessage(String message) {
        writeString(message);
        newLine();
    }

    @Override
    public void onDisplay(String message) {
        writeString(message);
    }

    @Override
    public void onPrompt(String prompt) {
        // Each line is followed by a line-feed byte, so "A\nB" becomes A, LF, B, LF. split drops
        // trailing empty strings, so "A\n" gives just A, LF.
        for (String line : prompt.split("\n")) {
            writeString(line);
            newLine();
        }
    }

    void initialize() {
        final byte[] data = new byte[] { 0x1B, 0x40 };
        port.append(data, 0, data.length);
    }

    void selectPeripheral(byte peripheral) {
        final byte[] data = new byte[] { 0x1B, 0x3D, peripheral };
        port.append(data, 0, data.length);
    }

    void writeString(String line) {
        // Uses the platform default charset, so the bytes written for non-ASCII text depend on
        // that default.
        final byte[] data = line.getBytes();
        port.append(data, 0, data.length);
    }

    void newLine() {
        final byte[] data = new byte[] { (byte) 0xA };
        port.append(data, 0, data.length);
    }

    void printAndFeedLines(byte number) {
        final byte[] data = new byte[] { 0x1B, 0x64, number };
        port.append(data, 0, data.length);
    }

    void printAndFeedDots(byte number) {
        final byte[] data = new byte[] { 0x1B, 0x4A, number };
        port.append(data, 0, data.length);
    }

    void horizontalTab() {
        final byte[] data = new byte[] { (byte) 0x9 };
        port.append(data, 0, data.length);
    }

    void setJustification(EpsonJustification justification) {
        final byte[] data = new byte[] { 0x1B, 0x61, (byte) justification.getCode() };
        port.append(data, 0, data.length);
    }

    void setDefaultLineSpacing() {
        final byte[] data = new byte[] { 0x1B, 0x32 };
        port.append(data, 0, data.length);
    }

    void setLineSpacing(byte number) {
        final byte[] data = new byte[] { 0x1B, 0x33, number };
        port.append(data, 0, data.length);
    }

    void setRightSideCharacterSpacing(byte number) {
        final byte[] data = new byte[] { 0x1B, 0x20, number };
        port.append(data, 0, data.length);
    }

    void setUnderline(boolean enabled) {
        final byte[] data = new byte[] { 0x1B, 0x5F, (byte) (enabled ? 1 : 0) };
        port.append(data, 0, data.length);
    }

    void setEmphasized(boolean enabled) {
        final byte[] data = new byte[] { 0x1B, 0x45, (byte) (enabled ? 1 : 0) };
        port.append(data, 0, data.length);
    }

    void setDoubleStrike(boolean enabled) {
        final byte[] data = new byte[] { 0x1B, 0x47, (byte) (enabled ? 1 : 0) };
        port.append(data, 0, data.length);
    }

    void setReverse(boolean enabled) {
        final byte[] data = new byte[] { 0x1D, 0x42, (byte) (enabled ? 1 : 0) };
        port.append(data, 0, data.length);
    }

    void setCharacterSize(byte horizontal, byte vertical) {
        // Width goes in the high nibble and height in the low nibble, each minus one, so
        // horizontal 2 and vertical 3 give 0x12. Values from 1 to 16 fit; vertical 17 would carry
        // into the width nibble.
        final byte[] data = new byte[] {
                0x1D, 0x21, (byte) (((horizontal - 1) << 4) + (vertical - 1))
        };
        port.append(data, 0, data.length);
    }

    void setFont(EpsonFontRatio ratio) {
        final byte[] data = new byte[] { 0x1B, 0x4D, (byte) ratio.getCode() };

        port.append(data, 0, data.length);
    }
}
