/*
 * Fluent builder: calls chain on one instance, and buildPrinter hands the collected sequences, the
 * code page and the text to TextPrinter.create.
 */
package hr.selsano.bixolon.driver.general;

import hr.selsano.bixolon.driver.command.print.CodePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the code page and the control sequences, in the order given, for a TextPrinter.
 */
public class TextPrinterBuilder {
    /**
     * General and text sequences share one list, so their order is the order of the calls,
     * whatever their kind.
     */
    private final List<ControlSequence> controlSequences = new ArrayList<>();
    /**
     * Stays null unless withCodePage is called.
     */
    private CodePage codePage;

    private TextPrinterBuilder() {
    }

    public static TextPrinterBuilder aPrinterBuilder() {
        return new TextPrinterBuilder();
    }

    public TextPrinterBuilder withCodePage(CodePage codePage) {
        this.codePage = codePage;
        return this;
    }

    public TextPrinterBuilder withGeneralControlSequence(ControlSequence controlSequence) {
        controlSequences.add(controlSequence);
        return this;
    }

    public TextPrinterBuilder withTextControlSequence(TextControlSequence textControlSequence) {
        controlSequences.add(textControlSequence);
        return this;
    }

    public Printer buildPrinter(String data) {
        return TextPrinter.create(controlSequences, codePage, data);
    }
}
