package hr.selsano.bixolon.driver.command.qr;

/**
 * GS ( k, function 181: prints the QR code held in the symbol storage area.
 */
public enum QrCodePrint {
    PRINT;

    public byte[] getCommand() {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
    }
}
