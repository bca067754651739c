package hr.selsano.bixolon.driver.command.print;

import hr.selsano.bixolon.driver.general.TextControlSequence;

/**
 * GS ! n: character size; the high nibble is the width and the low nibble the height factor, minus one.
 */
public enum CharacterSize implements TextControlSequence {
    LARGE(0x11);

    private final byte n;

    CharacterSize(int n) {
        this.n = (byte) n;
    }

    @Override
    public byte[] getCommand() {
        return new byte[]{0x1D, 0x21, n};
    }
}
