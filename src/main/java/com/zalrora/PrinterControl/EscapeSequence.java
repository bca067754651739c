/*
 * Maps integer command codes to control strings, each made of the shared two-byte
 * ESCAPE_CHARACTERS prefix followed by a short ASCII suffix. Callers pass one of the public
 * constants to getString and append the result to the text they build.
 */
package com.zalrora.PrinterControl;

public final class EscapeSequence {

    /**
     * Codes run without gaps from 0 (MODE_0) to 33 (CUT_PAPER), and getString has one case for
     * each of these 34 values; a new code needs both a constant and a case.
     */
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int LEFT_MARGIN = 4;
    public static final int CENTER_MARGIN = 5;
    public static final int RIGHT_MARGIN = 6;
    public static final int BOLD_MODE_ON = 7;
    public static final int BOLD_MODE_OFF = 8;
    public static final int UNDERLINE_MODE_ON = 9;
    public static final int UNDERLINE_MODE_OFF = 10;
    public static final int REMOVE_LINE_MODE_ON = 11;
    public static final int REMOVE_LINE_MODE_OFF = 12;
    /**
     * Width, height and spacing codes come in numbered runs whose suffix starts with the same
     * digit: CHAR_3_WIDTH (15) gives "3C", CHAR_3_HEIGHT (19) gives "3hC", and CHAR_3_CSPACE (27)
     * gives "3vC".
     */
    public static final int CHAR_1_WIDTH = 13;
    public static final int CHAR_2_WIDTH = 14;
    public static final int CHAR_3_WIDTH = 15;
    public static final int CHAR_4_WIDTH = 16;
    public static final int CHAR_1_HEIGHT = 17;
    public static final int CHAR_2_HEIGHT = 18;
    public static final int CHAR_3_HEIGHT = 19;
    public static final int CHAR_4_HEIGHT = 20;
    public static final int CHAR_5_HEIGHT = 21;
    public static final int CHAR_6_HEIGHT = 22;
    public static final int CHAR_7_HEIGHT = 23;
    public static final int CHAR_8_HEIGHT = 24;
    public static final int CHAR_1_CSPACE = 25;
    public static final int CHAR_2_CSPACE = 26;
    public static final int CHAR_3_CSPACE = 27;
    public static final int CHAR_4_CSPACE = 28;
    public static final int CHAR_5_CSPACE = 29;
    public static final int CHAR_6_CSPACE = 30;
    public static final int CHAR_7_CSPACE = 31;
    public static final int CHAR_8_CSPACE = 32;
    public static final int CUT_PAPER = 33;
    /**
     * Built from a byte array with the platform default charset. It is public, static and not
     * final, so reassigning it changes the prefix of every later getString result.
     */
    public static String ESCAPE_CHARACTERS = new String(new byte[]{0x1B, 0x7C});

    /**
     * Returns ESCAPE_CHARACTERS, read at call time, plus the suffix for the code; for example,
     * BOLD_MODE_ON (7) gives the prefix followed by "bC", and BOLD_MODE_OFF (8) gives the prefix
     * followed by "!bC".
     */
    public static String getString(final int value) {

        switch (value) {

            case MODE_0:
                return ESCAPE_CHARACTERS + "N";
            case MODE_1:
                return ESCAPE_CHARACTERS + "aM";
            case MODE_2:
                return ESCAPE_CHARACTERS + "bM";
            case MODE_3:
                return ESCAPE_CHARACTERS + "cM";
            case LEFT_MARGIN:
                return ESCAPE_CHARACTERS + "lA";
            case CENTER_MARGIN:
                return ESCAPE_CHARACTERS + "cA";
            case RIGHT_MARGIN:
                return ESCAPE_CHARACTERS + "rA";
            case BOLD_MODE_ON:
                return ESCAPE_CHARACTERS + "bC";
            case BOLD_MODE_OFF:
                return ESCAPE_CHARACTERS + "!bC";
            case UNDERLINE_MODE_ON:
                return ESCAPE_CHARACTERS + "uC";
            case UNDERLINE_MODE_OFF:
                return ESCAPE_CHARACTERS + "!uC";
            case REMOVE_LINE_MODE_ON:
                return ESCAPE_CHARACTERS + "rvC";
            case REMOVE_LINE_MODE_OFF:
                return ESCAPE_CHARACTERS + "!rvC";
            case CHAR_1_WIDTH:
                return ESCAPE_CHARACTERS + "1C";
            case CHAR_2_WIDTH:
                return ESCAPE_CHARACTERS + "2C";
            case CHAR_3_WIDTH:
                return ESCAPE_CHARACTERS + "3C";
            case CHAR_4_WIDTH:
                return ESCAPE_CHARACTERS + "4C";
            case CHAR_1_HEIGHT:
                return ESCAPE_CHARACTERS + "1hC";
            case CHAR_2_HEIGHT:
                return ESCAPE_CHARACTERS + "2hC";
            case CHAR_3_HEIGHT:
                return ESCAPE_CHARACTERS + "3hC";
            case CHAR_4_HEIGHT:
                return ESCAPE_CHARACTERS + "4hC";
            case CHAR_5_HEIGHT:
                return ESCAPE_CHARACTERS + "5hC";
            case CHAR_6_HEIGHT:
                return ESCAPE_CHARACTERS + "6hC";
            case CHAR_7_HEIGHT:
                return ESCAPE_CHARACTERS + "7hC";
            case CHAR_8_HEIGHT:
                return ESCAPE_CHARACTERS + "8hC";
            case CHAR_1_CSPACE:
                return ESCAPE_CHARACTERS + "1vC";
            case CHAR_2_CSPACE:
                return ESCAPE_CHARACTERS + "2vC";
            case CHAR_3_CSPACE:
                return ESCAPE_CHARACTERS + "3vC";
            case CHAR_4_CSPACE:
                return ESCAPE_CHARACTERS + "4vC";
            case CHAR_5_CSPACE:
                return ESCAPE_CHARACTERS + "5vC";
            case CHAR_6_CSPACE:
                return ESCAPE_CHARACTERS + "6vC";
            case CHAR_7_CSPACE:
                return ESCAPE_CHARACTERS + "7vC";
            case CHAR_8_CSPACE:
                return ESCAPE_CHARACTERS + "8vC";
            case CUT_PAPER:
                return ESCAPE_CHARACTERS + "dM";
        }

        // Any value outside 0 to 33 yields an empty string rather than an exception, so an unknown
        // code adds nothing to the output.
        return "";
    }
}
