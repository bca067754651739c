package hr.selsano.bixolon.driver.general;

/**
 * Something to print, as the ESC/POS bytes sent to the printer.
 */
public interface Printer {
    byte[] getCommand();
}
