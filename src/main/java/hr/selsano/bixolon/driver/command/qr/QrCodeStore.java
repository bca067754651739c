package hr.selsano.bixolon.driver.command.qr;

/**
 * GS ( k, function 180: stores the QR data that follows this command in the symbol storage area.
 */
public class QrCodeStore {
    private final int dataLength;

    private QrCodeStore(int dataLength) {
        this.dataLength = dataLength;
    }

    public static QrCodeStore createQrCodeStore(byte[] data) {
        return new QrCodeStore(data.length);
    }

    public byte[] getCommand() {
        // pL pH count the three bytes cn fn m plus the data
        int n = dataLength + 3;
        return new byte[]{0x1D, 0x28, 0x6B, (byte) n, (byte) (n >> 8), 0x31, 0x50, 0x30};
    }
}
