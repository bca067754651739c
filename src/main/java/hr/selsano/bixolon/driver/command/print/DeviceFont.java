/*
 * Each constant yields the three-byte ESC M command for its font number; DEVICE_FONT_B sends 1B 4D
 * 01.
 */
package hr.selsano.bixolon.driver.command.print;

import hr.selsano.bixolon.driver.general.TextControlSequence;

/**
 * ESC M n: the printer's character font.
 */
public enum DeviceFont implements TextControlSequence {
    DEVICE_FONT_B(1);

    private final byte n;

    DeviceFont(int n) {
        this.n = (byte) n;
    }

    @Override
    public byte[] getCommand() {
        return new byte[]{0x1B, 0x4D, n};
    }
}
