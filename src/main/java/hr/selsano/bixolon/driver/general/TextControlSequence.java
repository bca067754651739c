package hr.selsano.bixolon.driver.general;

/**
 * A control sequence that changes how characters are printed (size, font).
 */
public interface TextControlSequence extends ControlSequence {
}
