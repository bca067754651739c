/*
 * Builds short control strings that each start with a shared two-byte prefix followed by a letter
 * code. getString maps each selector from 0 to 33 to one fixed suffix; any other selector gives an
 * empty string, so appending its result adds nothing.
 */
package com.zalrora;

public final class EscapeSequence {
    // Helper Class for ESCAPE SEQUENCE using 27 124
    public static String ESCAPE_CHARACTERS = new String(new byte[]{0x1B, 0x7c});

    /**
     * Each case returns the prefix plus a fixed suffix; for example, 4 gives the prefix plus "lA".
     * Cases 13 to 16, 17 to 24 and 25 to 32 form numbered runs of "C", "hC" and "vC" suffixes,
     * counting up from 1.
     */
    static String getString(int n) {
        switch (n) {
            case 0:
                return EscapeSequence.ESCAPE_CHARACTERS + "N";

            case 1:
                return EscapeSequence.ESCAPE_CHARACTERS + "aM";

            case 2:
                return EscapeSequence.ESCAPE_CHARACTERS + "bM";

            case 3:
                return EscapeSequence.ESCAPE_CHARACTERS + "cM";

            case 4:        // Left Alignment
                return EscapeSequence.ESCAPE_CHARACTERS + "lA";

            case 5:        // Center Alignment
                return EscapeSequence.ESCAPE_CHARACTERS + "cA";

            case 6:        // Right Alignment
                return EscapeSequence.ESCAPE_CHARACTERS + "rA";

            case 7:        // Bold set ON
                return EscapeSequence.ESCAPE_CHARACTERS + "bC";

            case 8:        // Bold set OFF
                // Each OFF form is its ON suffix with a leading "!": case 8 mirrors 7, case 10
                // mirrors 9, and case 12 mirrors 11.
                return EscapeSequence.ESCAPE_CHARACTERS + "!bC";

            case 9:        // Underline set ON
                return EscapeSequence.ESCAPE_CHARACTERS + "uC";

            case 10:        // Underline set OFF
                return EscapeSequence.ESCAPE_CHARACTERS + "!uC";

            case 11:
                return EscapeSequence.ESCAPE_CHARACTERS + "rvC";

            case 12:
                return EscapeSequence.ESCAPE_CHARACTERS + "!rvC";

            case 13:
                return EscapeSequence.ESCAPE_CHARACTERS + "1C";

            case 14:
                return EscapeSequence.ESCAPE_CHARACTERS + "2C";

            case 15:
                return EscapeSequence.ESCAPE_CHARACTERS + "3C";

            case 16:
                return EscapeSequence.ESCAPE_CHARACTERS + "4C";

            case 17:
                return EscapeSequence.ESCAPE_CHARACTERS + "1hC";

            case 18:
                return EscapeSequence.ESCAPE_CHARACTERS + "2hC";

            case 19:
                return EscapeSequence.ESCAPE_CHARACTERS + "3hC";

            case 20:
                return EscapeSequence.ESCAPE_CHARACTERS + "4hC";

            case 21:
                return EscapeSequence.ESCAPE_CHARACTERS + "5hC";

            case 22:
                return EscapeSequence.ESCAPE_CHARACTERS + "6hC";

            case 23:
                return EscapeSequence.ESCAPE_CHARACTERS + "7hC";

            case 24:
                return EscapeSequence.ESCAPE_CHARACTERS + "8hC";

            case 25:
                return EscapeSequence.ESCAPE_CHARACTERS + "1vC";

            case 26:
                return EscapeSequence.ESCAPE_CHARACTERS + "2vC";

            case 27:
                return EscapeSequence.ESCAPE_CHARACTERS + "3vC";

            case 28:
                return EscapeSequence.ESCAPE_CHARACTERS + "4vC";

            case 29:
                return EscapeSequence.ESCAPE_CHARACTERS + "5vC";

            case 30:
                return EscapeSequence.ESCAPE_CHARACTERS + "6vC";

            case 31:
                return EscapeSequence.ESCAPE_CHARACTERS + "7vC";

            case 32:
                return EscapeSequence.ESCAPE_CHARACTERS + "8vC";

            case 33:
                return EscapeSequence.ESCAPE_CHARACTERS + "dM";

            // Negative or out-of-range selectors yield "" instead of throwing, so nothing is
            // appended and no error is raised.
            default:
                return "";
        }
    }
}
