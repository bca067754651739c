package hr.selsano.bixolon.driver.command.print;

import java.nio.charset.Charset;

/**
 * Character code tables of the printer; text is encoded with the table's charset.
 */
public enum CodePage {
    CP_437_USA("IBM437");

    private final String charsetName;

    CodePage(String charsetName) {
        this.charsetName = charsetName;
    }

    public byte[] getBytes(String text) {
        return text.getBytes(Charset.forName(charsetName));
    }
}
