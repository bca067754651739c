package hr.selsano.bixolon.driver.command.general;

import hr.selsano.bixolon.driver.general.ControlSequence;

/**
 * ESC a n: justification of the lines that follow.
 */
public enum Alignment implements ControlSequence {
    LEFT(0),
    CENTER(1);

    private final byte n;

    Alignment(int n) {
        this.n = (byte) n;
    }

    @Override
    public byte[] getCommand() {
        return new byte[]{0x1B, 0x61, n};
    }
}
