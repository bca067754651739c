package com.zalrora.PrinterControl;

/**
 * Alignment and attribute flags for the receipt printer. Each is one bit, the same bits
 * OrderDetailActivity.printText tests with &.
 */
public class BixolonPrinter {
    public static final int ALIGNMENT_LEFT = 0x01;
    public static final int ALIGNMENT_RIGHT = 0x04;
    public static final int ATTRIBUTE_FONT_A = 0x01;
}
