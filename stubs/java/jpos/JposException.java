/*
 * Stand-in for the JposException of Bixolon's Android printer SDK (served by no registry): the
 * error the stand-in POSPrinter throws.
 */
package jpos;

public class JposException extends Exception {
    public JposException(String message) {
        super(message);
    }
}
