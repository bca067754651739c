package hr.selsano.bixolon.driver.general;

import hr.selsano.bixolon.driver.command.print.CodePage;
import hr.selsano.bixolon.driver.command.print.Print;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class TextPrinter implements Printer {
    private final String data;
    private final Collection<ControlSequence> controlSequences;
    private final CodePage codePage;

    private TextPrinter(List<ControlSequence> controlSequences, CodePage codePage, String data) {
        this.data = data;
        // This is a read-only view, not a copy, so changes to the caller's list still show up
        // here.
        this.controlSequences = Collections.unmodifiableCollection(controlSequences);
        this.codePage = codePage;
    }

    public static Printer create(List<ControlSequence> controlSequences, CodePage codePage, String data) {
        return new TextPrinter(controlSequences, codePage, data);
    }

    @Override
    public byte[] getCommand() {
        return print(data);
    }

    /**
     * Builds the command that prints the supplied text using the selected code page.
     * Control sequences are placed before the data.
     * Line feed is placed at the end of string.
     *
     * @param data   text to print
     * @return command bytes
     */
    protected byte[] print(String data) {

        byte[] dataArray = codePage.getBytes(data);

        // Two bytes are reserved for PRINT_LINE_FEED. A longer command would make put throw
        // BufferOverflowException, and a shorter one leaves trailing zero bytes in array().
        Integer totalByteCount = dataArray.length +      // length of data
                1 + 1;

        for (ControlSequence controlSequence : controlSequences) {
            totalByteCount += controlSequence.getCommand().length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(totalByteCount);

        for (ControlSequence controlSequence : controlSequences) {
            byteBuffer.put(controlSequence.getCommand());
        }

        byteBuffer.put(dataArray);
        byteBuffer.put(Print.PRINT_LINE_FEED.getCommand());

        return byteBuffer.array();
    }
}
