package hr.selsano.bixolon.driver.general;

import hr.selsano.bixolon.driver.command.qr.QrCodePrint;
import hr.selsano.bixolon.driver.command.qr.QrCodeStore;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

class QrPrinter implements Printer {
    private final Collection<ControlSequence> controlSequences;
    private final String data;

    private QrPrinter(Collection<ControlSequence> controlSequences, String data) {
        // This is a read-only view, not a copy, so changes to the caller's collection still show
        // up here.
        this.controlSequences = Collections.unmodifiableCollection(controlSequences);
        this.data = data;
    }

    public static QrPrinter create(Collection<ControlSequence> controlSequences, String data) {
        return new QrPrinter(controlSequences, data);
    }

    @Override
    public byte[] getCommand() {
        return print(data);
    }

    /**
     * Builds the command that prints the supplied data as a QR code.
     * Control sequences come first, followed by the QR store command,
     * the data and the QR print command.
     *
     * @param data   data to encode
     * @return command bytes
     */
    protected byte[] print(String data) {

        // Encodes with the platform default charset.
        byte[] qrData = data.getBytes();
        QrCodeStore qrCodeStore = QrCodeStore.createQrCodeStore(qrData);

        // The size is summed before allocating, so each getCommand must return the same length on
        // both passes.
        Integer totalByteCount = qrCodeStore.getCommand().length + qrData.length + QrCodePrint.PRINT.getCommand().length;
        for (ControlSequence controlSequence : controlSequences) {
            totalByteCount += controlSequence.getCommand().length;             
            
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(totalByteCount);

        for (ControlSequence controlSequence : controlSequences) {
            byteBuffer.put(controlSequence.getCommand());


        }

        byteBuffer.put(qrCodeStore.getCommand());
        byteBuffer.put(qrData);
        byteBuffer.put(QrCodePrint.PRINT.getCommand());

        return byteBuffer.array();
    }
}
