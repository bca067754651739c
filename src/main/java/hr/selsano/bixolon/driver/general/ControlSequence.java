package hr.selsano.bixolon.driver.general;

/**
 * An ESC/POS command placed before the printed data.
 */
public interface ControlSequence {
    byte[] getCommand();
}
